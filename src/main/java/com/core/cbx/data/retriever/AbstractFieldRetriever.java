/*
 * Shared base for field retrievers. Callers inject the connection, main restriction, shared entity
 * cache, path from the root entity and fetch flags through the setters before a subclass's
 * retrieve runs. The last element of the parent path describes the entity and field being filled.
 */
package com.core.cbx.data.retriever;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.InnerJoinCriterion;
import com.core.cbx.data.search.Restriction;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.keyvalue.MultiKey;

public abstract class AbstractFieldRetriever implements FieldRetriever {

    protected final CNTLogger logger = LogFactory.getLogger(this.getClass());
    protected Connection connection;
    protected Restriction mainRestriction;
    /**
     * Cache shared across retrievers, keyed by entity name, property name and value; the
     * subclasses store and look up entities under the property "id".
     */
    protected Map<MultiKey , DynamicEntity> context;
    protected List<InnerJoinCriterion.PathInfo> parentPath;
    /**
     * Both fetch flags stay false until their setters are called.
     */
    protected boolean fetchChild;
    protected boolean fetchFullLinkedField;

    /**
     * Reads the last path element, so parentPath must be set and non-empty or the call throws.
     */
    protected EntityDefinition getParentEntityDefintion() {
        return this.parentPath.get(this.parentPath.size() - 1).getEntityDef();
    }

    protected FieldDefinition getParentFieldDefintion() {
        return this.parentPath.get(this.parentPath.size() - 1).getFieldDef();
    }

    @Override
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void setMainRestriction(Restriction mainRestriction) {
        this.mainRestriction = mainRestriction;
    }

    @Override
    public void setContext(Map<MultiKey , DynamicEntity> context) {
        this.context = context;
    }

    @Override
    public void setParentPath(List<InnerJoinCriterion.PathInfo> parentPath) {
        this.parentPath = parentPath;
    }

    @Override
    public void setFetchChild(boolean fetchChild) {
        this.fetchChild = fetchChild;
    }

   @Override
    public void setFetchFullLinkedField(boolean fetchFullLinkedField) {
        this.fetchFullLinkedField = fetchFullLinkedField;
    }
}
