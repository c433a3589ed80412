/*
 * Saves the child collections of a batch of parents, handling one child field definition at a
 * time. For each field, processChildField collects deleted and new or updated children across all
 * parents, hands many-to-many collections to EntityDaoHelper, and finally deletes and then saves
 * what it collected. Selection fields are also compared with their stored SelectionField rows, so
 * rows no longer in the list are deleted. New children are linked to their parent's id and
 * numbered after the highest existing internalSeqNo.
 */
package com.core.cbx.data.saver;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.EntityDaoHelper;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.set.ListOrderedSet;

public class CollectionFieldSaver extends AbstractFieldSaver {
	
	public CollectionFieldSaver(Connection conn, EntityDefinition entityDef) {
		super(conn, entityDef);
	}

	public void save(Collection<? extends DynamicEntity> parentEntities) throws DataException {
		if(CollectionUtils.isEmpty(parentEntities)) {
			return;
		}
		logger.debug("Saving child collection entities for " + entityDef.getEntityName());

		List<FieldDefinition> childFieldDefs = EntityDefModel.getChildrenFieldDefinitions(entityDef);
		if(CollectionUtils.isEmpty(childFieldDefs)) {
			logger.debug("No collection fields defined");
			return;
		}

		for (FieldDefinition fieldDef : childFieldDefs) {
			processChildField(fieldDef, parentEntities);
		}
	}

	private void processChildField(FieldDefinition fieldDef, Collection<? extends DynamicEntity> parentEntities) throws DataException {
		String fieldId = fieldDef.getFieldId();
		String fieldType = fieldDef.getFieldType();
		boolean isSelection = EntityDefModel.isSelectionFieldType(fieldType);
		
		
		Set<DynamicEntity> deletedEntities = new ListOrderedSet();
		Set<DynamicEntity> newOrUpdatedEntites = new ListOrderedSet();
		
		logger.debug("Saving collection field: " + entityDef.getEntityName() + "." + fieldId);
		for(DynamicEntity e : parentEntities) {
			// A parent that is both new and deleted has nothing stored, so it is skipped.
			if(e.isDeletedEntity() && e.isNewEntity()) {
				continue;
			}
			Object fieldObj = e.get(fieldId);
			// Null and non-collection values are skipped here, so the later check only has to
			// catch empty collections.
			if(! (fieldObj instanceof Collection)) {
				continue;
			}
			
			// Stored SelectionField rows for this parent and field that are missing from the
			// in-memory list are queued for deletion. This runs before the empty check, so an
			// emptied list removes every stored row.
			if(isSelection) {
				Collection<DynamicEntity> selectionList = (Collection<DynamicEntity>)fieldObj;
				Criterion criterion = new Criterion("SelectionField");
				criterion.addRestriction(Restriction.eq("parentId", e.getId()));
				criterion.addRestriction(Restriction.eq("fieldId", fieldId));
				
				Collection<DynamicEntity> dbSelectionList = DynamicEntityModel.findEntities(connection, criterion, false);
				Collection<DynamicEntity> deletedSelectionFields = CollectionUtils.subtract(dbSelectionList, selectionList);
				deletedEntities.addAll(deletedSelectionFields);
			}
			
			if(fieldObj == null || ((Collection)fieldObj).size() <= 0) {
				continue;
			}

			// Many-to-many children are saved or deleted entirely by EntityDaoHelper and are never
			// added to this method's sets.
			boolean isManyToMany = EntityDefModel.isManyToManyCollection(e.getEntityName(), e.getEntityVersion(), fieldId);

			Collection<? extends DynamicEntity> childEntities = (Collection<? extends DynamicEntity>) fieldObj;
			if (isManyToMany) {
				EntityDaoHelper.doSaveOrDeleteManyToMany(connection, e, fieldId, childEntities);
			} else {
				// internal seq no for collection entity
				long maxSeqNo = 0;
				for (DynamicEntity childEntity : childEntities) {
					// Every child that is not deleted is queued for saving, whether or not it
					// changed.
					if (childEntity.isDeletedEntity()) {
						deletedEntities.add(childEntity);
					} else {
						newOrUpdatedEntites.add(childEntity);
					}

					// New children get the parent id in the field named by the lookup key, and
					// selection rows also record the parent entity name and field id.
					if (childEntity.isNewEntity()) {
						// link new child to its parent
						childEntity.put(fieldDef.getEntityLookupKey(), e.getId());
						if(isSelection) {
							childEntity.put("parentEntity", e.getEntityName());
							childEntity.put("fieldId", fieldId);
						}
					} else {
						// An existing child without internalSeqNo reads as -1, so it never raises
						// the maximum.
						long innerSeqNo = childEntity.getLong("internalSeqNo", Long.valueOf(-1));
						if (innerSeqNo > maxSeqNo) {
							maxSeqNo = innerSeqNo;
						}
					}
				}
				
				// A second pass is needed because the maximum is known only after every existing
				// child has been seen. For example, existing 3 and 7 give two new children 8 and
				// 9.
				for (DynamicEntity childEntity : childEntities) {
					if (childEntity.isNewEntity() && !childEntity.isDeletedEntity()) {
						childEntity.put("internalSeqNo", ++maxSeqNo);
					}
				}
			}
		}
		
		EntityDaoHelper.deleteEntities(connection, deletedEntities);
		saveEntities(fieldDef.getEntityLookup(), newOrUpdatedEntites);
	}

	
}
