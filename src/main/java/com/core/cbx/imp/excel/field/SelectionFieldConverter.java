/*
 * Stores a cell's value as a list of SelectionField entities on a selection field. process picks
 * how to resolve the referenced target from the field's data type. It hands the work to a
 * CodelistFieldConverter or an EntityFieldConverter, which receives this converter's full context.
 * The resolved target is then wrapped in a SelectionField entity that links it back to the owning
 * entity and field, so the list holds at most one selection.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.imp.DependencyResolver;
import com.core.cbx.imp.excel.CellValueUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SelectionFieldConverter extends AbstractFieldConverter {

	private final FieldDefinition fieldDef;
	private final String colId;
	private final DependencyResolver entityDepResolver;

	public SelectionFieldConverter(FieldDefinition fieldDef, String colId,
			DependencyResolver entityDepResolver) {
		this.fieldDef = fieldDef;
		this.colId = colId;
		this.entityDepResolver = entityDepResolver;
	}

	@Override
	public void process() {
		Object value = CellValueUtils.getCellValue(cell);
		if (value == null) {
			return;
		}
		// The list is written to the field even when it stays empty, so an unknown data type or an
		// unresolved target replaces the field with an empty list; only a failure creating the
		// SelectionField entity returns without writing anything.
		List<DynamicEntity> selections = new ArrayList<DynamicEntity>();
		String dataType = fieldDef.getDataType();
		DynamicEntity targetEntity = null;
		if (StringUtils.equals("selection-codelist", dataType)) {
			targetEntity = getCodelistTypeEntity();
		} else if (StringUtils.equals("selection-entity",
				dataType)) {
			targetEntity = getEntityTypeEntity();
		}
		if (targetEntity != null) {
			try {
				DynamicEntity selection = DynamicEntityModel
						.createDynamicEntity("SelectionField");
				// The selection records the owning entity's id, the owner's entity type and the
				// field id, with the resolved target under ref.
				selection.put("parentId",
						entity.getId());
				selection
						.put("parentEntity",
								entity.getEntityName());
				selection.put("fieldId",
						fieldDef.getFieldId());
				selection.put("ref",
						targetEntity);
				selections.add(selection);
			} catch (DataException e) {
				msgLogger.error("Error in creating dynamic entity", e);
				error(e);
				return;
			}
		}
		entity.putValue(fieldDef.getFieldId(), selections);
	}

	private DynamicEntity getCodelistTypeEntity() {
		CodelistFieldConverter fieldConverter = new CodelistFieldConverter(
				fieldDef);
		// Because the context is copied before getTargetEntity runs, the delegate reads the same
		// cell and uses the same shared collections as this converter.
		setFieldConverterParameters(fieldConverter);
		return fieldConverter.getTargetEntity();
	}

	private DynamicEntity getEntityTypeEntity() {
		try {
			// The target entity type is named by the field's data1 value and resolved to its
			// latest definition.
			EntityDefinition targetEntityDef = EntityDefManager
					.getLatestEntityDefinition(fieldDef.getData1());
			EntityFieldConverter fieldConverter = new EntityFieldConverter(
					fieldDef, targetEntityDef, colId, entityDepResolver);
			setFieldConverterParameters(fieldConverter);
			return fieldConverter.getTargetEntity();
		} catch (DataException e) {
			msgLogger.error("Error in getting type entity", e);
			error(e);
		}
		// After a definition failure null is returned, which leaves the selection list empty.
		return null;
	}

	/**
	 * Copies every context value this converter holds, including the shared refEntityMap,
	 * notFoundRefKeyFields and cancelEntityMap, so both converters act on the same objects.
	 */
	private void setFieldConverterParameters(FieldConverter fieldConverter) {
		fieldConverter.setMsgLogger(msgLogger);
		fieldConverter.setRefEntityMap(refEntityMap);
		fieldConverter.setNotFoundRefKeyFields(notFoundRefKeyFields);
		fieldConverter.setWorkbook(workbook);
		fieldConverter.setSheet(sheet);
		fieldConverter.setRow(row);
		fieldConverter.setCell(cell);
		fieldConverter.setEntity(entity);
		fieldConverter.setRefEntityFields(refEntityFields);
		fieldConverter.setCancelEntityMap(cancelEntityMap);
	}
}
