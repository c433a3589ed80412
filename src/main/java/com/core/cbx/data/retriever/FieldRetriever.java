/*
 * Contract for the strategies that fill one kind of field across a batch of parent entities keyed
 * by id; SubEntitiesRetriever sets the connection, context, restriction, path and flags before
 * calling retrieve.
 */
package com.core.cbx.data.retriever;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.InnerJoinCriterion;
import com.core.cbx.data.search.Restriction;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.keyvalue.MultiKey;

public interface FieldRetriever {
    void retrieve(Map<String, DynamicEntity> parentEntities) throws DataException;
    
    void setConnection(Connection connection);

    void setMainRestriction(Restriction mainRestriction);

    void setContext(Map<MultiKey, DynamicEntity> context);

    void setParentPath(List<InnerJoinCriterion.PathInfo> parentPath);
    
    void setFetchChild(boolean fetchChild);

    void setFetchFullLinkedField(boolean fetchFullLinkedField);
}
