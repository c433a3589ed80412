/*
 * Saves the entity-valued header fields of a batch of parents. save skips deleted parents, and
 * classfyHeaderEntities sorts each field's value either into a deletion set or into a set of new
 * or updated entities grouped by entity name. Deletions run first, then each group is saved in the
 * order its entity name was first seen. For managed fields, an original value that was replaced is
 * deleted.
 */
package com.core.cbx.data.saver;

import com.core.cbx.data.EntityDaoHelper;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.collections.set.ListOrderedSet;

class EntityFieldSaver extends AbstractFieldSaver {

	/**
	 * Suffix added to a field id to name the attribute that records the referenced entity's name.
	 */
	private static final String ATTR_ENTITY = "Entity";


	public EntityFieldSaver(Connection conn, EntityDefinition entityDef) {
		super(conn, entityDef);
	}

	/**
	 * Saves the entity-typed (header) fields of the given parent entities.
	 */
	public void save(Collection<? extends DynamicEntity> parentEntities) throws DataException {
		if (CollectionUtils.isEmpty(parentEntities)) {
			return;
		}
		List<FieldDefinition> entityFieldDefs = EntityDefModel.getEntityFieldDefinitions(this.entityDef);
		if (CollectionUtils.isEmpty(entityFieldDefs)) {
			// no entity field
			return;
		}

		logger.debug("Saving header entity fields for " + entityDef.getEntityName());

		Set<DynamicEntity> deletedEntities = new ListOrderedSet();
		// ListOrderedMap keeps entity names in first-seen order, which fixes the order in which
		// groups are saved.
		Map<String, Set<DynamicEntity>> newOrUpdatedEntities = new ListOrderedMap();
		for (DynamicEntity parent : parentEntities) {
			if (parent.isDeletedEntity()) {
				continue;
			}
			
			classfyHeaderEntities(parent, entityFieldDefs, deletedEntities, newOrUpdatedEntities);
		}

		EntityDaoHelper.deleteEntities(connection, deletedEntities);
		for (Map.Entry<String, Set<DynamicEntity>> entry : newOrUpdatedEntities.entrySet()) {
			saveEntities(entry.getKey(), entry.getValue());
		}
	}
	
	
	/**
	 * Updates the two shared collections passed in by save rather than returning results.
	 */
	private void classfyHeaderEntities(DynamicEntity entity, List<FieldDefinition> entityFieldDefs, Set<DynamicEntity> deletedEntities, Map<String, Set<DynamicEntity>> newOrUpdatedEntities) throws DataException {
		for(FieldDefinition fieldDef : entityFieldDefs) {
			String fieldId = fieldDef.getFieldId();
			Object fieldObj = entity.get(fieldId);
			Object originalObj = entity.getOriginalValueMap().get(fieldId);

			logger.debug("Saving header entity: " + entity.getEntityName() + "." + fieldId);
			
			// delete original entity if it has a new one
			if (fieldDef.getManaged() && originalObj != null && !originalObj.equals(fieldObj)) {
				if (originalObj instanceof DynamicEntity) {
					deletedEntities.add((DynamicEntity) originalObj);
				}
			}

			if (fieldObj instanceof DynamicEntity ) {
				DynamicEntity e = (DynamicEntity) fieldObj;
				// A group is created even when nothing ends up in it; saveEntities skips empty
				// groups.
				Set<DynamicEntity> newOrUpdatedSet = newOrUpdatedEntities.get(e.getEntityName());
				if (newOrUpdatedSet == null) {
					newOrUpdatedSet = new ListOrderedSet();
					newOrUpdatedEntities.put(e.getEntityName(), newOrUpdatedSet);
				}

				// New entities are always saved. Existing ones are saved or deleted only when the
				// field is managed.
				if (e.isNewEntity()) {
					newOrUpdatedSet.add(e);
				} else if (fieldDef.getManaged()) {
					if (e.isModifiedEntity()) {
						newOrUpdatedSet.add(e);
					} else if (e.isDeletedEntity()) {
						deletedEntities.add(e);
					}
				}
				
				// Only new parents with a dynamic entity field record the referenced entity name,
				// so field x stores it under xEntity.
				if(entity.isNewEntity() && EntityDefModel.isEntityDynamicFieldType(fieldDef.getFieldType())) {
					entity.put(fieldDef.getFieldId() + ATTR_ENTITY, e.getEntityName());
				}
			}
		}
	}
	
}
