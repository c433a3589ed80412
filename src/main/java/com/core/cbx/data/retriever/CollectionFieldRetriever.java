/*
 * Loads child collections for a batch of parent entities and then recurses into those children. It
 * needs child fetching on and at least one parent. Each parent's collection field is reset to an
 * empty list, and one query fetches the target entities through the parent path with security,
 * selection and ordering restrictions. Each result is appended to its parent's list by the lookup
 * key and cached in the shared context by id. A SubEntitiesRetriever then processes the children,
 * with its fetchChild turned off for many-to-many fields.
 */
package com.core.cbx.data.retriever;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.InnerJoinCriterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.security.DataSecurityUtil;
import com.core.cbx.security.acl.AuthorizationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.lang.StringUtils;

public class CollectionFieldRetriever extends AbstractFieldRetriever {

    public static boolean canProcess(FieldDefinition parentFieldDef) {
        return EntityDefModel.isChildrenType(parentFieldDef.getFieldType());
    }

    @Override
    public void retrieve(Map<String, DynamicEntity> parentEntities) throws DataException {
        // Nothing is done unless child fetching is on and there is at least one parent.
        if (!this.fetchChild || MapUtils.isEmpty(parentEntities)) {
            return;
        }
        FieldDefinition parentFieldDef = getParentFieldDefintion();
        EntityDefinition targetEntityDef = getTargetEntityDefintion();
        // Every parent gets a fresh empty list before the query. Parents without children end with
        // an empty list, and assignBackResultToParents relies on the list existing.
        this.initializeParentChildField(parentFieldDef, parentEntities);

        // a refer table on the field means a many-to-many relation
        boolean isManyToMany = !StringUtils.isEmpty(parentFieldDef.getReferTable());

        InnerJoinCriterion criterion = prepareCriterion(parentFieldDef, targetEntityDef);

        // Domain and isForReference come from whichever parent the map iterates first, so the
        // filter assumes all parents in one call share those values.
        DynamicEntity parent = parentEntities.values().iterator().next();
        criterion.addRestriction(Restriction.eq("domainId", parent.getDomainId()));
        if (EntityDefManager.isFieldExists(parent.getEntityName(), "isForReference")) {
            criterion.addRestriction(Restriction.eq("isForReference", parent.isForReference()));
        }

        List<DynamicEntity> result = EntityRetrieverUtils.retrieveEntitiesWithAclApplied(this.connection, criterion);
        if (CollectionUtils.isEmpty(result)) {
            return;
        }

        Map<String, DynamicEntity> childEntities = this.assignBackResultToParents(parentEntities, parentFieldDef, result);

        // Recurses into the children's own fields, sharing the connection, path, main restriction
        // and context.
        SubEntitiesRetriever entityRetriever = new SubEntitiesRetriever(this.connection, this.parentPath, targetEntityDef,
                childEntities, this.mainRestriction, this.context);
        // children of many-to-many entries are not fetched further
        entityRetriever.setFetchChild(!isManyToMany);
        entityRetriever.setFetchFullLinkedField(this.fetchFullLinkedField);
        entityRetriever.retrieve();
    }

    private EntityDefinition getTargetEntityDefintion() throws DataException {
        return EntityDefManager.getLatestEntityDefinition(getParentFieldDefintion().getEntityLookup());
    }

    /**
     * Assign back result to parent entities, grouping them by parent key value.
     * In addition, assign assign back to context.
     *
     * @param parentEntities
     * @param parentFieldDef
     * @param retrievedEntities
     * @return
     * @throws DataException
     */
    private Map<String, DynamicEntity> assignBackResultToParents(Map<String, DynamicEntity> parentEntities,
            FieldDefinition parentFieldDef, List<DynamicEntity> retrievedEntities) throws DataException {
        Map<String, DynamicEntity> childEntities = new HashMap<>();
        for (DynamicEntity entity : retrievedEntities) {
            // The child's value in the entityLookupKey field picks its parent. It must match a key
            // of parentEntities, since the parent is used without a null check.
            String lookupKey = entity.getString(parentFieldDef.getEntityLookupKey());
            DynamicEntity parentEntity = parentEntities.get(lookupKey);
            List<DynamicEntity> parentCollectionField = (List<DynamicEntity>) parentEntity.get(parentFieldDef.getFieldId());
            parentCollectionField.add(entity);
            childEntities.put(entity.getId(), entity);
            // Caching under (entity name, "id", id) lets later lookups, such as those in
            // EntityDynamicFieldRetriever, reuse the child without another query.
            context.put(new MultiKey(entity.getEntityName() , "id", entity.getId()), entity);
        }
        return childEntities;
    }

    private InnerJoinCriterion prepareCriterion(FieldDefinition parentFieldDef,
            EntityDefinition targetEntityDef) throws DataException {
        InnerJoinCriterion criterion = new InnerJoinCriterion(targetEntityDef, parentPath);

        criterion.addMainRestriction(mainRestriction);

        // The system default security restriction for the target entity is applied unless
        // authorization checking is skipped.
        if (!AuthorizationUtil.skipAuthorizationChecking()) {
            Restriction systemDefaultRes = DataSecurityUtil.getSystemDefaultRestriction(targetEntityDef.getEntityName());
            criterion.addRestriction(systemDefaultRes);
        }
        // For selection-type fields, rows are narrowed to those whose fieldId equals this field's
        // id.
        if (EntityDefModel.isSelectionFieldType(parentFieldDef.getFieldType())) {
            criterion.addRestriction(Restriction.eq("fieldId", parentFieldDef.getFieldId()));
        }
        if (StringUtils.isNotEmpty(parentFieldDef.getOrderBy())) {
            criterion.addOrder(Order.asc(parentFieldDef.getOrderBy()));
        }

        // Ordering uses orderBy first, then internalSeqNo when the target defines it; for example,
        // orderBy "name" gives name ASC, internalSeqNo ASC.
        FieldDefinition fieldDef = targetEntityDef.getFieldDefinition("internalSeqNo");
        if (fieldDef != null) {
            criterion.addOrder(Order.asc("internalSeqNo"));
        }

        return criterion;
    }

    private void initializeParentChildField(FieldDefinition parentFieldDef, Map<String, DynamicEntity> parentEntityMap) {
        for (Map.Entry<String, DynamicEntity> entry : parentEntityMap.entrySet()) {
            DynamicEntity parentEntity = entry.getValue();
            parentEntity.put(parentFieldDef.getFieldId(), new ArrayList<DynamicEntity>());
        }
    }
}
