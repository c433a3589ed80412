/*
 * Replaces the raw ids held in entity-dynamic fields with entities. The companion field, named by
 * the field id plus "Entity", names the target entity type. The shared context is tried first for
 * every parent. If any lookup misses, the outcome depends on fetchFullLinkedField. When it is
 * false, unresolved ids become stub entities holding only the id. When it is true, each unresolved
 * id is loaded through EntityRetriever, which checks the context before querying.
 */
package com.core.cbx.data.retriever;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import java.sql.Connection;
import java.util.Map;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.lang.StringUtils;

public class EntityDynamicFieldRetriever extends AbstractFieldRetriever {

    /**
     * Suffix for the companion field holding the target entity name; for example, field "ref"
     * reads its entity name from "refEntity".
     */
    private static final String ATTR_ENTITY = "Entity";

    public static boolean canProcess(FieldDefinition parentFieldDef) {
        return EntityDefModel.isEntityDynamicFieldType(parentFieldDef.getFieldType());
    }

    @Override
    public void retrieve(Map<String, DynamicEntity> parentEntities) throws DataException {
        FieldDefinition parentFieldDef = getParentFieldDefintion();
        // Parents with a blank entity name are skipped and still count as assigned, and any single
        // cache miss makes the result false.
        boolean allAssigned = this.assignEntityFromContext(parentEntities, parentFieldDef);
        if (allAssigned) {
            // everything resolved from the context, no database access needed
            return;
        }
        if (!fetchFullLinkedField) {
            this.assignEmptyEntityField(parentEntities, parentFieldDef);
            return;
        }
        // Parents already resolved from the context now hold a DynamicEntity, and the instanceof
        // check skips them.
        this.assignEntityDyanmicField(parentEntities, parentFieldDef);
    }

    private void assignEntityDyanmicField(Map<String, DynamicEntity> parentEntities,
            FieldDefinition parentFieldDef) throws DataException {
        for (Map.Entry<String, DynamicEntity> entry : parentEntities.entrySet()) {
            DynamicEntity parentEntity = entry.getValue();
            assignEntityDynamicField(this.connection, parentEntity, parentFieldDef);
        }
    }

    private boolean assignEntityFromContext(Map<String, DynamicEntity> parentEntities,
            FieldDefinition parentFieldDef) throws DataException {
        boolean allAssigned = true;
        for (Map.Entry<String, DynamicEntity> entry : parentEntities.entrySet()) {
            DynamicEntity entity = entry.getValue();
            String lookupEntity = (String) entity.get(parentFieldDef.getFieldId() + ATTR_ENTITY);
            String lookupKey = "id";
            if (StringUtils.isBlank(lookupEntity)) {
                continue;
            }

            // The lookup key is (entity name, "id", raw value), the same key
            // CollectionFieldRetriever stores under.
            DynamicEntity contextRefEntity = context.get(new MultiKey(lookupEntity, lookupKey,
                    entity.get(parentFieldDef.getFieldId())));
            if (contextRefEntity != null) {
                entity.put(parentFieldDef.getFieldId(), contextRefEntity);
            } else {
                allAssigned = false;
            }
        }

        return allAssigned;
    }

    private void assignEmptyEntityField(Map<String, DynamicEntity> parentEntities,
            FieldDefinition parentFieldDef) throws DataException {
        for (Map.Entry<String, DynamicEntity> entry : parentEntities.entrySet()) {
            DynamicEntity parentEntity = entry.getValue();
            assignEmptyEnityField(parentEntity, parentFieldDef);
        }
    }

    private void assignEmptyEnityField(DynamicEntity entity, FieldDefinition fieldDef) throws DataException {
        Object value = entity.get(fieldDef.getFieldId());
        // Null values and values already replaced by an entity are left alone, so a second pass
        // does not wrap an entity again.
        if (value == null || value instanceof DynamicEntity) {
            return;
        }

        String lookupEntity = (String) entity.get(fieldDef.getFieldId() + ATTR_ENTITY);
        String lookupKey = "id";
        // The stub is an entity of the named type carrying only the id, built without database
        // access.
        DynamicEntity headerEntity = DynamicEntityModel.createDynamicEntity(lookupEntity);
        headerEntity.put("id", value);
        entity.put(fieldDef.getFieldId(), headerEntity);
    }

    private void assignEntityDynamicField(Connection conn, DynamicEntity entity, FieldDefinition fieldDef) throws DataException {
        if (!EntityDefModel.isEntityDynamicFieldType(fieldDef.getFieldType())) {
            return;
        }
        Object value = entity.get(fieldDef.getFieldId());
        if (value == null || value instanceof DynamicEntity) {
            return;
        }

        DynamicEntity headerEntity = null;
        String lookupEntity = (String) entity.get(fieldDef.getFieldId() + ATTR_ENTITY);
        String lookupKey = "id";
        // lookupKey is always "id", so only a non-empty entity name decides the branch. Otherwise
        // a warning is logged and the field is set to null, dropping the raw id.
        if (StringUtils.isNotEmpty(lookupEntity)
                && StringUtils.isNotEmpty(lookupKey)) {
            headerEntity = getEntityHeaderByProperty(lookupEntity, lookupKey, value);
        } else {
            logger.warn("", "Entity lookup info is not defined correctly. lookup entity: " + lookupEntity + ", lookup key: " + lookupKey);
        }
        entity.put(fieldDef.getFieldId(), headerEntity);
    }

    private DynamicEntity getEntityHeaderByProperty(String entityName, String propertyName, Object value) throws DataException {
        // A cached entity is returned without querying.
        DynamicEntity e = context.get(new MultiKey(entityName, propertyName, value));
        if (e != null) {
            return e;
        }
        Criterion criterion = new Criterion(entityName);
        Restriction restriction = Restriction.eq(propertyName, value);
        criterion.addRestriction(restriction);

        // Fetches by exact match without children but with linked and codelist fields. The context
        // is shared so nested lookups reuse cached entities, and fetchFullLinkedField is passed
        // on.
        EntityRetriever entityRetriever = new EntityRetriever(this.connection, criterion);
        entityRetriever.setContext(this.context);
        entityRetriever.setFetchChild(false);
        entityRetriever.setFetchLinkedField(true);
        entityRetriever.setFetchFullLinkedField(this.fetchFullLinkedField);
        entityRetriever.setFetchCodeListField(true);

        return entityRetriever.retrieve();
    }
}
