/*
 * Loads the entities matching a criterion and then fills their linked, collection and code-list
 * fields. retrieveList runs the criterion, indexes the results by id, and seeds the shared context
 * map with them. It then passes them as parents to a SubEntitiesRetriever, along with an empty
 * path, a cloned copy of the criterion's original restrictions and all four fetch flags. Only the
 * Criterion constructor sets a criterion, so the other constructors need setCriterion before any
 * retrieve call.
 */
package com.core.cbx.data.retriever;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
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

import org.apache.commons.collections.keyvalue.MultiKey;
import org.springframework.util.CollectionUtils;

public class EntityRetriever {
    
    protected final CNTLogger logger = LogFactory.getLogger(getClass());

    private final Connection  connection;

    private final EntityDefinition entityDef;

    /**
     * Cache keyed by (entityName, "id", id) handed down to every nested retriever so an entity
     * loaded once is reused; setContext lets callers share one map across several retrievers.
     */
    private Map<MultiKey, DynamicEntity> context = new HashMap<>();

    /**
     * Null unless set through the Criterion constructor or setCriterion.
     */
    private Criterion criterion = null;
    
    /**
     * All flags start true; SubEntitiesRetriever marks the loaded entities as full only while all
     * four remain true.
     */
    private boolean fetchChild = true;
    private boolean fetchCodeListField = true;
    private boolean fetchLinkedField = true;
    private boolean fetchFullLinkedField = true;
    
    public EntityRetriever(final Connection conn, final Criterion criterion) {
        this.connection = conn;
        this.entityDef = criterion.getEntityDef();
        this.criterion = criterion;
    }

    public EntityRetriever(final Connection conn, final EntityDefinition entityDef) {
        this.connection = conn;
        this.entityDef = entityDef;
    }
    
    public EntityRetriever(final Connection conn, final String entityName) throws DataException {
        this.connection = conn;
        this.entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
    }
    
    /**
     * Uses the requested definition version instead of the latest one.
     */
    public EntityRetriever(final Connection conn, final String entityName, final Integer entityVer) throws DataException {
        this.connection = conn;
        this.entityDef = EntityDefManager.getEntityDefinition(entityName, entityVer);
    }

    /**
     * Retrieve single entity and all of its sub entities
     * 
     * @return
     * @throws DataException
     */
    public DynamicEntity retrieve() throws DataException {
        // With several matches only the first is returned, although all of them are still fully
        // loaded.
        List<DynamicEntity> list = retrieveList();
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }

        return list.get(0);
    }

    /**
     * Retrieve list of entities and all of their sub entities
     * 
     * @return
     * @throws DataException
     */
    public List<DynamicEntity> retrieveList() throws DataException {
        
        List<Restriction> origRestrictions = criterion.getOrigRestrictions();
        Restriction mainRestriction = null;
        // Each original restriction is cloned; two or more are joined with and, a single one is
        // used alone, and none leaves mainRestriction null.
        if(origRestrictions != null && origRestrictions.size()>0){
            if(origRestrictions.size()>1){
                List<Restriction> mRestrictions = new ArrayList<>(origRestrictions.size());
                for (Restriction restriction: origRestrictions) {
                    mRestrictions.add(restriction.clone());
                }
                mainRestriction = Restriction.and(mRestrictions);
            }else {
                mainRestriction = origRestrictions.get(0).clone();
            }
        }
        
        // retrieve entities
        List<DynamicEntity> list = EntityRetrieverUtils.retrieveEntitiesWithAclApplied(connection, criterion);

        // A null or empty result is returned as is, without any sub-entity work.
        if (CollectionUtils.isEmpty(list)) {
            return list;
        }

        String entityName = entityDef.getEntityName();
        Map<String, DynamicEntity> entitiesMap = new HashMap<>();
        // With duplicate ids the later entity wins in the map and context, while both stay in the
        // returned list.
        for (DynamicEntity e : list) {
            entitiesMap.put(e.getId(), e);
            context.put(new MultiKey(entityName, "id", e.getId()), e);
        }

        // An empty path marks these entities as the root of every join built below.
        List<InnerJoinCriterion.PathInfo> entityPath = new ArrayList<>();
        SubEntitiesRetriever subEntitiesRetriever = new SubEntitiesRetriever(connection, entityPath, entityDef,
                entitiesMap, mainRestriction, context);
        
        // Passing the criterion lets its select and denied field lists limit which fields get
        // filled.
        subEntitiesRetriever.setCriterion(criterion);
        subEntitiesRetriever.setFetchChild(fetchChild);
        subEntitiesRetriever.setFetchCodeListField(fetchCodeListField);
        subEntitiesRetriever.setFetchFullLinkedField(fetchFullLinkedField);
        subEntitiesRetriever.setFetchLinkedField(fetchLinkedField);
        subEntitiesRetriever.retrieve();

        return list;
    }

    /**
     * @param context
     *            the context to set
     */
    public void setContext(final Map<MultiKey, DynamicEntity> context) {
        this.context = context;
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

    /**
     * @return the criterion
     */
    public Criterion getCriterion() {
        return criterion;
    }

    /**
     * @param criterion the criterion to set
     */
    public void setCriterion(Criterion criterion) {
        this.criterion = criterion;
    }
}
