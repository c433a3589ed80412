/*
 * Sets an entity-typed field on the row entity to the record the cell refers to, found by the
 * inherited lookup. For RefKey columns it looks in refEntityMap for an entity from another row of
 * the same import. Every such reference is added to refEntityFields, a missing one also goes to
 * notFoundRefKeyFields, and a found one is registered with the dependency resolver.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.imp.DependencyResolver;
import com.core.cbx.imp.excel.CellValueUtils;
import com.core.cbx.imp.excel.RefKeyField;

import org.apache.commons.lang.StringUtils;

public class EntityFieldConverter extends AbstractEntityFieldConverter {
	private final String colId;
	private final FieldDefinition fieldDef;
	private final DependencyResolver entityDepResolver;
	
	public EntityFieldConverter(FieldDefinition fieldDef, EntityDefinition targetEntityDef, String colId, DependencyResolver entityDepResolver) throws DataException {
		super(targetEntityDef);
		this.fieldDef = fieldDef;
		this.colId = colId;
		this.entityDepResolver = entityDepResolver;
	}
	
	@Override
	public void process() {
		// A blank cell or a failed lookup returns null and leaves the field as it was.
		DynamicEntity targetEntity = getTargetEntity();
		if (targetEntity == null) {
			return;
		}
		
		entity.put(fieldDef.getFieldId(), targetEntity);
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
	
	@Override
	protected DynamicEntity findFromRefEntityMap(String fieldId, String refKey) {
		// A miss here is not logged; it is only recorded in notFoundRefKeyFields, with its row,
		// column, key and owning field.
		DynamicEntity targetEntity = this.refEntityMap.get(refKey);
		
		RefKeyField refKeyField = new RefKeyField(cell.getRowIndex(), cell.getColumnIndex(), refKey, entity, fieldDef.getFieldId());
		this.refEntityFields.add(refKeyField);
		if (targetEntity == null) {
			this.notFoundRefKeyFields.add(refKeyField);
			return null;
		}
		
		// The row entity and the entity it refers to are registered as a pair with the resolver.
		this.entityDepResolver.addDependency(entity, targetEntity);
		return targetEntity;
	}
}
