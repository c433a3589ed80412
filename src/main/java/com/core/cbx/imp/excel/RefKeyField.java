/*
 * Holds one reference key found in a cell, together with the entity that holds it and the field to
 * fill once the key's entity is known; ExcelEntitiesConverter reads these in its post passes.
 */
package com.core.cbx.imp.excel;

import com.core.cbx.data.entity.DynamicEntity;

public class RefKeyField {

	private final int rowIdx;
	private final int cellIdx;
	private final String refKey;
	private final DynamicEntity entity;
	private final String fieldId;  // fieldId may be "_RefKey" or user-defined actual field (e.g. recipient)

	/**
	 * The short form targets "_RefKey", meaning the entity is attached as a child of the
	 * referenced entity.
	 */
	public RefKeyField(int rowIdx, int cellIdx, String refKey,
			DynamicEntity entity) {
		this(rowIdx, cellIdx, refKey, entity, "_RefKey");
	}

	public RefKeyField(int rowIdx, int cellIdx, String refKey,
			DynamicEntity entity, String fieldId) {
		this.rowIdx = rowIdx;
		this.cellIdx = cellIdx;
		this.refKey = refKey;
		this.entity = entity;
		this.fieldId = fieldId;
	}

	public int getRowIdx() {
		return rowIdx;
	}

	public int getCellIdx() {
		return cellIdx;
	}

	public String getRefKey() {
		return refKey;
	}

	public DynamicEntity getEntity() {
		return entity;
	}

	public String getFieldId() {
		return fieldId;
	}
}
