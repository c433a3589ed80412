/*
 * Finds the ids of documents related to a given document by running the query named by queryId
 * with the document's id bound to the docId parameter and collecting each returned entity's id. A
 * DataException is logged and the ids gathered so far are returned, so callers receive an empty or
 * partial list instead of an exception.
 */
package com.core.cbx.trigger;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbSqlIdFinder implements CpmTaskRefDocIdFinder {

    /**
     * Parameter name the named query must use to receive the document id.
     */
    public static final String DOC_ID = "docId";
    private final CNTLogger logger = LogFactory.getLogger(DbSqlIdFinder.class);
    private final String queryId;

    public DbSqlIdFinder(String queryId) {
        this.queryId = queryId;
    }

    @Override
    public List<String> findRefDocId(DynamicEntity doc) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(DOC_ID, doc.getId());
        List<String> result = new ArrayList<String>();
        try {
            logger.debug("=====>>> queryId: " + queryId);
        logger.debug("=====>>> DOC_ID:  " + doc.getId());
            List<DynamicEntity> entities = DynamicEntityModel.findByQuery(queryId, params);
            for (DynamicEntity entity : entities) {
                result.add(entity.getId());
            }
        } catch (DataException e) {
            logger.error(e.getId(), e.getMessage(), e);
        }
        return result;
    }
}
