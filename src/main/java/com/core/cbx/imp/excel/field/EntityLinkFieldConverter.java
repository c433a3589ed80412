/*
 * Like EntityFieldConverter, but it stores only the referenced record's id string in the field. A
 * blank or unresolved cell leaves the field as it was. RefKey columns use the base
 * findFromRefEntityMap here, so they always come back null.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.imp.excel.CellValueUtils;

import org.apache.commons.lang.StringUtils;

public class EntityLinkFieldConverter extends AbstractEntityFieldConverter {
	private final String colId;
	private final FieldDefinition fieldDef;
	
	public EntityLinkFieldConverter(FieldDefinition fieldDef, EntityDefinition targetEntityDef, String colId) throws DataException {
		super(targetEntityDef);
		this.fieldDef = fieldDef;
		this.colId = colId;
	}
	
	@Override
	public void process() {
		DynamicEntity targetEntity = getTargetEntity();
		if (targetEntity == null) {
			return;
		}
		
		// Only the id is stored, not the entity object itself.
		String targetEntityId = targetEntity.getId();
		entity.put(fieldDef.getFieldId(), targetEntityId);
	}
	
	public DynamicEntity getTargetEntity() {
		String fieldValue = CellValueUtils.getStringCellValue(cell);
		if (StringUtils.isBlank(fieldValue)) {
			return null;
		}
		
		try {
			return this.getTargetEntity(this.colId, fieldValue);
		} catch (DataException e) {
			msgLogger.error(entity, colId, e);
			error(e);
			return null;
		}
	}
}
