/*
 * Fills the fields of a batch of parent entities that share one definition. retrieve walks every
 * field definition and picks a FieldRetriever by field kind. Each one gets the shared connection,
 * context and root restriction, plus a path extended by this entity and field, and then runs over
 * all parents. If allowed, code-list fields are then loaded by a CodelistFieldRetriever along a
 * synthetic collection field. Finally the parents are flagged as full entities when every fetch
 * flag is on.
 */
package com.core.cbx.data.retriever;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.InnerJoinCriterion;
import com.core.cbx.data.search.Restriction;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.keyvalue.MultiKey;

public class SubEntitiesRetriever {
    protected final CNTLogger                    logger = LogFactory.getLogger(getClass());

    /**
     * Optional; when set, its select and denied field lists decide which fields are filled.
     */
    private Criterion criterion;
    
    private final Connection                     connection;

    /**
     * Join path from the root entity down to parentEntityDef.
     */
    private final List<InnerJoinCriterion.PathInfo> entityPath;

    private final EntityDefinition               parentEntityDef;

    private final Map<String, DynamicEntity>     parentEntities;

    private final Restriction                    mainRestriction;

    private final Map<MultiKey, DynamicEntity>   context;
    
    private boolean fetchChild = true;
    private boolean fetchCodeListField = true;
    private boolean fetchLinkedField = true;
    private boolean fetchFullLinkedField = true;

    /**
     * Entry point for one already-loaded entity: it is the only parent, the path is empty, and the
     * restriction matches its id. A fresh context is seeded with it so references back to it
     * resolve without a query.
     */
    public SubEntitiesRetriever(Connection conn, final DynamicEntity headerEntity) throws DataException {
        Map<String, DynamicEntity> parentEntities = new HashMap<>();
        parentEntities.put(headerEntity.getId(), headerEntity);

        this.connection = conn;
        this.entityPath = new ArrayList<>();
        this.parentEntityDef = EntityDefManager.getLatestEntityDefinition(headerEntity.getEntityName());
        this.parentEntities = parentEntities;
        this.mainRestriction = Restriction.eq("id", headerEntity.getId());
        this.context = new HashMap<>();

        this.context.put(new MultiKey(headerEntity.getEntityName(), "id", headerEntity.getId()),
                headerEntity);
    }

    protected SubEntitiesRetriever(Connection conn, List<InnerJoinCriterion.PathInfo> entityPath, EntityDefinition parentEntityDef,
            Map<String, DynamicEntity> parentEntities, Restriction mainRestriction,
            Map<MultiKey, DynamicEntity> context) {

        this.connection = conn;
        // Copied so that extending the path here never changes the caller's list.
        this.entityPath = new ArrayList<>(entityPath);
        this.parentEntityDef = parentEntityDef;
        this.parentEntities = parentEntities;
        this.mainRestriction = mainRestriction;
        this.context = context;
    }

    public void retrieve() throws DataException {

        final List<FieldDefinition> parentFieldDefs = parentEntityDef.getFieldDefinitions();

        for (final FieldDefinition parentFieldDef : parentFieldDefs) {
            final FieldRetriever fieldRetriever = getFieldRetriever(parentFieldDef);
            if (fieldRetriever == null) {
                continue;
            }

            // A new list per field, so sibling fields each get a path ending at themselves, e.g.
            // [A.b] for field b and [A.c] for field c at the root.
            final List<InnerJoinCriterion.PathInfo> parentPath = new ArrayList<>(entityPath);
            parentPath.add(new InnerJoinCriterion.PathInfo(parentEntityDef, parentFieldDef));

            fieldRetriever.setConnection(connection);
            fieldRetriever.setContext(context);
            fieldRetriever.setMainRestriction(mainRestriction);
            fieldRetriever.setParentPath(parentPath);
            fieldRetriever.setFetchChild(fetchChild);
            fieldRetriever.setFetchFullLinkedField(fetchFullLinkedField);
            fieldRetriever.retrieve(parentEntities);

        }

        // retrieve code list fields.
        // retrieve the sub coding field of the child entities
        if (this.fetchCodeListField) {
            boolean needRetreiveCodelistField = Boolean.TRUE;
            List<String> codelistFields = new ArrayList<String>();
            
            // With a field filter, only selected fields of code-list data type are collected, and
            // finding none skips the step; without one, CodelistFieldRetriever.canProcess decides
            // from the definition and the list stays empty.
            if(criterion != null && (CollectionUtils.isNotEmpty(criterion.getDeniedFields()) || CollectionUtils.isNotEmpty(criterion.getSelectFields()))){
                for (FieldDefinition fieldDef : parentFieldDefs) {
                    String fieldId = fieldDef.getFieldId();
                    if(EntityDefModel.isCodelistDataType(fieldDef.getDataType())&& isFieldSelected(fieldId)){
                        codelistFields.add(fieldId);
                    }
                }
                if(CollectionUtils.isEmpty(codelistFields)){
                    needRetreiveCodelistField = Boolean.FALSE;
                }
            }else{
                needRetreiveCodelistField = CodelistFieldRetriever.canProcess(parentEntityDef);
            }
            if (needRetreiveCodelistField) {

            final List<InnerJoinCriterion.PathInfo> parentPath = new ArrayList<>(this.entityPath);
            // Synthetic collection field pointing at CodelistLinkInfo by refId, so code-list links
            // are joined along the same path as a real child collection.
            FieldDefinition fieldDef = new FieldDefinition();
            fieldDef.setEntityLookup("CodelistLinkInfo");
            fieldDef.setEntityLookupKey("refId");
            fieldDef.setFieldType("collection");
            fieldDef.setProductField(Boolean.TRUE);

            InnerJoinCriterion.PathInfo pathInfo = new InnerJoinCriterion.PathInfo(parentEntityDef, fieldDef);
            parentPath.add(pathInfo);

            final CodelistFieldRetriever codelistFieldRetr = new CodelistFieldRetriever();
            codelistFieldRetr.setConnection(this.connection);
            codelistFieldRetr.setContext(this.context);
            codelistFieldRetr.setMainRestriction(this.mainRestriction);
            codelistFieldRetr.setFetchChild(this.fetchChild);
            codelistFieldRetr.setFetchFullLinkedField(this.fetchFullLinkedField);
            codelistFieldRetr.setParentPath(parentPath);
            codelistFieldRetr.setSelectFields(codelistFields);

            codelistFieldRetr.retrieve(this.parentEntities);
            }
        }
        
        // Parents are marked full only when no flag switched anything off; a field filter in the
        // criterion does not affect this.
        if(fetchChild && fetchCodeListField && fetchLinkedField && fetchFullLinkedField){
            for (Map.Entry<String, DynamicEntity> entry:parentEntities.entrySet()) {
                DynamicEntity  entity = entry.getValue();
                if(entity!=null){
                    entity.setFullEntity(true);
                }
            }
        }
        
    }

    /**
     * Checks run in order: linked fetching off yields null for every field, unselected fields are
     * skipped, collections need fetchChild, then plain and dynamic entity fields; any other field
     * kind gets null.
     */
    private FieldRetriever getFieldRetriever(final FieldDefinition fieldDef) {
        if (!fetchLinkedField) {
            return null;
        }
        
        if (!isFieldSelected(fieldDef.getFieldId())) {
            return null;
        }
        
        if (CollectionFieldRetriever.canProcess(fieldDef)) {
            if (fetchChild) {
                return new CollectionFieldRetriever();
            }else {
                return null;
            }
        }
        else if (EntityFieldRetriever.canProcess(fieldDef)) {
            return new EntityFieldRetriever();
        }
        else if (EntityDynamicFieldRetriever.canProcess(fieldDef)) {
            return new EntityDynamicFieldRetriever();
        }
        return null;
    }

    public void setFetchChild(boolean fetchChild) {
        this.fetchChild = fetchChild;
    }

    public void setFetchCodeListField(boolean fetchCodeListField) {
        this.fetchCodeListField = fetchCodeListField;
    }

    public void setFetchLinkedField(boolean fetchLinkedField) {
        this.fetchLinkedField = fetchLinkedField;
    }

    public void setFetchFullLinkedField(boolean fetchFullLinkedField) {
        this.fetchFullLinkedField = fetchFullLinkedField;
    }

    public void setCriterion(Criterion criterion) {
        this.criterion = criterion;
    }
    
    /**
     * A denied field is excluded even if it is also selected; otherwise a non-empty select list
     * admits only its members. No criterion or empty lists select every field, e.g. denied [x] and
     * select [x, y] admit only y.
     */
    private boolean isFieldSelected(String fieldId){
        boolean result = true;
        if(criterion!=null){
            List<String> deniedFields = criterion.getDeniedFields();
            List<String> selectFields = criterion.getSelectFields();
            
            if(CollectionUtils.isNotEmpty(deniedFields)&& deniedFields.contains(fieldId)){
                result = false;
            }else if(CollectionUtils.isNotEmpty(selectFields)&&!selectFields.contains(fieldId)){
                result = false;
            }
        }        
        return result;
    }
}
