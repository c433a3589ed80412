/*
 * Fills one linked-entity field on a batch of parent entities, keyed by parent id. When full
 * linking is off, retrieve wraps each raw field value in a new placeholder entity of the lookup
 * type. Otherwise it first reuses entities already in the shared context map, and groups the
 * remaining child ids with the parents that refer to them. It then runs one inner-join query along
 * the parent path, attaches the rows, clears references left unresolved, and hands the fetched
 * children to a SubEntitiesRetriever to fill their own fields.
 */
package com.core.cbx.data.retriever;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.InnerJoinCriterion;
import com.core.cbx.data.search.Restriction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.lang.StringUtils;

public class EntityFieldRetriever extends AbstractFieldRetriever {

	/**
	 * Set by assignEntityFromContext once any parent holds a non-blank reference; while false,
	 * retrieve returns before building or running any query.
	 */
	private boolean needFetchDB = false;

	/**
	 * Accepts entity-typed fields except the dynamic entity kind, which SubEntitiesRetriever sends
	 * to EntityDynamicFieldRetriever instead.
	 */
	public static boolean canProcess(FieldDefinition parentFieldDef) {
		return EntityDefModel.isEntityType(parentFieldDef.getFieldType())
				&& !EntityDefModel.isEntityDynamicFieldType(parentFieldDef.getFieldType());
	}

	@Override
	public void retrieve(final Map<String, DynamicEntity> parentEntities) throws DataException {
		final FieldDefinition parentFieldDef = getParentFieldDefintion();
		final EntityDefinition targetEntityDef = getTargetEntityDefintion();
		
		//Assign empty entity
		if (!fetchFullLinkedField) {
			assignEmptyEntityField(parentEntities, parentFieldDef, targetEntityDef);
			return;
		}
		
		// Maps each child id missing from the context to the parent ids that hold it, e.g. parents
		// p1 and p2 both holding "c9" give {"c9": [p1, p2]}.
		Map<String, List<String>> parentRefEntityMap = assignEntityFromContext(parentEntities, parentFieldDef, targetEntityDef);
		if (!needFetchDB) {
			return;
		}

		// The criterion combines the target definition, the path from the root entity down to this
		// field, and the root-level restriction.
		final InnerJoinCriterion criterion = prepareCriterion(targetEntityDef, parentPath, mainRestriction);

		// retrieve child entities
		List<DynamicEntity> result  = EntityRetrieverUtils.retrieveEntitiesWithAclApplied(connection, criterion);
		// Returning here also skips the orphan step, so unresolved string ids stay in place.
		if (result == null) {
			return;
		}

		// set entities to parent field
		Map<String, DynamicEntity> childEntities = assignEntityFieldFromResult(parentEntities, parentFieldDef, parentRefEntityMap, result);
		// Must run after rows are attached: any value that is still a plain id matched no returned
		// row and is set to null.
		assignNullToOrphanField(parentEntities, parentFieldDef, targetEntityDef);
		// retrieve the sub table of the child entities
		SubEntitiesRetriever entityRetriever = new SubEntitiesRetriever(connection, parentPath, targetEntityDef, childEntities, mainRestriction, context);
		
		// Collections of the linked children are not fetched here, while their linked fields
		// follow fetchFullLinkedField.
		entityRetriever.setFetchChild(false);
		entityRetriever.setFetchFullLinkedField(fetchFullLinkedField);
		entityRetriever.retrieve();
	}

	/**
	 * Logs and sets to null every field value that is neither null nor an entity, naming both
	 * entity types and ids in the warning.
	 */
	private void assignNullToOrphanField(Map<String, DynamicEntity> parentEntities, FieldDefinition parentFieldDef,
			EntityDefinition targetEntityDef) {
		String fieldId = parentFieldDef.getFieldId();
		for (Map.Entry<String, DynamicEntity> entity : parentEntities.entrySet()) {
			DynamicEntity parentEntity = entity.getValue();
			Object fieldValue = parentEntity.get(fieldId);
			if (fieldValue == null || fieldValue instanceof DynamicEntity) {
				continue;
			}
			logger.warn("WARN", "Orphan entity found: entityName=" + targetEntityDef.getEntityName() + ", id=" + fieldValue
					+ ", parentEntityName=" + parentEntity.getEntityName() + ", parentId=" + parentEntity.getId());
			parentEntity.put(fieldId, null);
		}
	}

	/**
	 * Matches each row to waiting parents by its value under the field's lookup key and writes the
	 * same child instance into every such parent. Rows whose key no parent asked for are logged
	 * and skipped. Matched rows go into the returned id map and into the context under
	 * (entityName, "id", id) for reuse by later fields.
	 */
	private Map<String, DynamicEntity> assignEntityFieldFromResult(final Map<String, DynamicEntity> parentEntities,
			final FieldDefinition parentFieldDef, Map<String, List<String>> parentRefEntityMap,
			final List<DynamicEntity> retrievedEntities) {
		Map<String, DynamicEntity> childEntities = new HashMap<>();
		for (DynamicEntity entity : retrievedEntities) {
			String lookupKey = entity.getString(parentFieldDef.getEntityLookupKey());
			List<String> parentIds = parentRefEntityMap.get(lookupKey);
			if (parentIds == null) {
				logger.warn("WARN",
						"Cannot find the lookupKey: " + lookupKey + ", parentFieldDef.id=" + parentFieldDef.getId()
								+ ", entity=" + entity);
				continue;
			}

			for (String parentId : parentIds) {
				DynamicEntity parentEntity = parentEntities.get(parentId);
				parentEntity.put(parentFieldDef.getFieldId(), entity);
			}

			childEntities.put(entity.getId(), entity);

			context.put(new MultiKey(entity.getEntityName(), "id", entity.getId()), entity);
		}
		return childEntities;
	}

	/**
	 * Resolves the latest definition of the entity named by the field's entity lookup.
	 */
	private EntityDefinition getTargetEntityDefintion() throws DataException {
		return EntityDefManager.getLatestEntityDefinition(getParentFieldDefintion().getEntityLookup());
	}

	private InnerJoinCriterion prepareCriterion(final EntityDefinition targetEntityDef, final List<InnerJoinCriterion.PathInfo> parentPath,
			final Restriction mainRestriction) throws DataException {
		final InnerJoinCriterion criterion = new InnerJoinCriterion(targetEntityDef, parentPath);
		criterion.addMainRestriction(mainRestriction);
		return criterion;
	}

	/**
	 * Reads each parent's field as an entity (taking its id) or as a string id; blank or other
	 * values are skipped. A context hit is written straight into the field, and a miss is queued
	 * under its child id. needFetchDB is set for hits as well as misses.
	 */
	private Map<String, List<String>> assignEntityFromContext(final Map<String, DynamicEntity> parentEntities,
			final FieldDefinition parentFieldDef, EntityDefinition targetEntityDef) throws DataException {
		Map<String, List<String>> childParentIdMap = new HashMap<>();
		for (Map.Entry<String, DynamicEntity> entry : parentEntities.entrySet()) {
			final DynamicEntity parentEntity = entry.getValue();
			String childEntityId = null;

			final Object childEntity = parentEntity.get(parentFieldDef.getFieldId());
			if (childEntity instanceof DynamicEntity) {
				childEntityId = ((DynamicEntity) childEntity).getId();
			}
			else if (childEntity instanceof String) {
				childEntityId = (String) childEntity;
			}
			
			if (StringUtils.isBlank(childEntityId)){
				continue;
			}

			DynamicEntity contextRefEntity = context
					.get(new MultiKey(targetEntityDef.getEntityName(), "id", childEntityId));
			if (contextRefEntity != null) {
				parentEntity.put(parentFieldDef.getFieldId(), contextRefEntity);
			}
			else {
				List<String> parentIds = childParentIdMap.get(childEntityId);
				if (parentIds == null) {
					parentIds = new ArrayList<>();
					childParentIdMap.put(childEntityId, parentIds);
				}
				parentIds.add(entry.getKey());
			}
			needFetchDB = true;
		}
		return childParentIdMap;
	}
	
	private void assignEmptyEntityField(Map<String, DynamicEntity> parentEntities, FieldDefinition parentFieldDef,
			EntityDefinition childEntityDef) throws DataException {
		for (Map.Entry<String, DynamicEntity> entry : parentEntities.entrySet()) {
			DynamicEntity parentEntity = entry.getValue();
			assignEmptyEnityField(parentEntity, parentFieldDef);
		}
	}
	

	/**
	 * Null and already-loaded entity values are left alone; any other value is replaced by a new
	 * entity of the lookup type holding just that value under the lookup key, e.g. "c9" becomes an
	 * entity whose lookupKey field is "c9".
	 */
	private void assignEmptyEnityField(DynamicEntity entity, FieldDefinition fieldDef) throws DataException {
		Object value = entity.get(fieldDef.getFieldId());
		if (value == null || value instanceof DynamicEntity) {
			return;
		}
		
		String lookupEntity = fieldDef.getEntityLookup();
		String lookupKey = fieldDef.getEntityLookupKey();
		DynamicEntity headerEntity = DynamicEntityModel.createDynamicEntity(lookupEntity);
		headerEntity.put(lookupKey, value);
		entity.put(fieldDef.getFieldId(), headerEntity);
	}
}
