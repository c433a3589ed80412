/*
 * Attaches the entity being imported as a child of a parent entity named by a reference key in the
 * cell. The key is looked up in refEntityMap, which KeyFieldConverter fills with key-to-entity
 * pairs. A key that is not present yet is recorded in notFoundRefKeyFields with its cell position
 * instead. Once the parent is found and is new, its definition supplies the children fields, and
 * the entity goes into the first one whose lookup entity name matches.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.imp.excel.CellValueUtils;
import com.core.cbx.imp.excel.RefKeyField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The class of field converter for reference key field.
 * 
 */
public class RefKeyFieldConverter extends AbstractFieldConverter {

	@Override
	public void process() {
		String refKey = CellValueUtils.getStringCellValue(cell);
		if (StringUtils.isEmpty(refKey)) {
			return;
		}
		DynamicEntity parentEntity = refEntityMap.get(refKey);
		if (parentEntity == null) {
			// A missing parent is not an error here: the row, column, key and child entity go into
			// the shared list, and nothing is attached.
			notFoundRefKeyFields.add(new RefKeyField(cell.getRowIndex(), cell
					.getColumnIndex(), refKey, entity));
			return;
		}
		// Only new parents receive children; an existing parent is left untouched.
		if (!parentEntity.isNewEntity()) {
			logger.debug("As parentEntity is existing and won't need update, skip add child process");
			return;
		}

		EntityDefinition parentEntityDef = null;
		try {
			parentEntityDef = EntityDefManager.getEntityDefinition(
					parentEntity.getEntityName(),
					parentEntity.getEntityVersion());
		} catch (DataException e1) {
			msgLogger.error("Error in getting entity definition", e1);
			error(e1);
			// Without a definition no children field can be chosen, so the error is reported and
			// the entity stays unattached.
			return;
		}
		List<FieldDefinition> fieldDefs = EntityDefModel
				.getChildrenFieldDefinitions(parentEntityDef);
		for (FieldDefinition fieldDef : fieldDefs) {
			// Matching is by entity name alone; if no children field names this entity, the loop
			// ends without attaching it.
			if (!StringUtils.equals(fieldDef.getEntityLookup(),
					entity.getEntityName())) {
				continue;
			}
			Collection<DynamicEntity> children = parentEntity
					.getEntityCollection(fieldDef.getFieldId());
			if (children == null) {
				// A parent with no collection yet gets a new list stored under the field, so later
				// children of the same parent append to that list.
				children = new ArrayList<DynamicEntity>();
				parentEntity.putValue(fieldDef.getFieldId(), children);
			}
			children.add(entity);
			// Only the first matching children field receives the entity.
			break;
		}
	}
}
