/*
 * Records the last time the current user read a document as one DocReadMark entity per document
 * and user pair. The mark is created on the first read and updated on later reads. The lookup runs
 * outside any transaction. The save is wrapped in a transaction that is begun and committed here
 * only when TransactionManager reports it as new. Save failures are logged rather than passed to
 * the caller.
 */
package com.core.cbx.doc.service;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.user.CntUser;
import com.core.cbx.transaction.TransactionManager;

import javax.transaction.UserTransaction;

/**
 * 文档阅读标记管理器
 */
public final class DocReadMarkManager {

    private static final CNTLogger LOGGER = LogFactory.getLogger(DocReadMarkManager.class);

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private DocReadMarkManager() {
    }

    /**
     * 保存文档阅读标记。
     * 
     * @param entityName
     * @param docId
     * @throws DataException
     */
    public static void saveDocReadMark(String entityName, String docId) throws DataException {
        // Both are declared before the try so the catch can pass them to rollbackIfNew; if the
        // lookup fails, they still hold false and null.
        boolean newTx_1 = false;
        UserTransaction utx_1 = null;
        try {
            CntUser user = AuthenticationUtil.getUser();
            String userId = user.getId();
            // 根据文档ID、用户ID查找阅读标记
            Criterion criterion = new Criterion("DocReadMark");
            criterion.addRestriction(Restriction.eq("docId", docId));
            criterion.addRestriction(Restriction.eq("userId", userId));
            DynamicEntity readMarkEntity = DynamicEntityModel.findUniqueBy(criterion, false);
            // The docId and userId pair identifies a mark, and entityName is written only here, so
            // an existing mark keeps the entity name it was created with.
            if (readMarkEntity == null) {
                // 此文档没有阅读标记，创建新的阅读标记
                readMarkEntity = DynamicEntityModel.createDynamicEntity("DocReadMark");
                readMarkEntity.put("userId", userId);
                readMarkEntity.put("docId", docId);
                readMarkEntity.put("entityName", entityName);
            }
            // 更新最后读取时间
            readMarkEntity.put("lastReadTime", DateTime.now());
            // The transaction is obtained only after the entity is prepared, so it covers just the
            // save.
            utx_1 = TransactionManager.getUserTransaction();
            newTx_1 = TransactionManager.isNewTransaction(utx_1);
            TransactionManager.beginTranIfNew(newTx_1, utx_1);
            // 保存阅读标记
            DynamicEntityModel.saveEntity(readMarkEntity);
            TransactionManager.commitTranIfNew(newTx_1, utx_1);
        } catch (DataException e) {
            TransactionManager.rollbackIfNew(newTx_1, utx_1);
            LOGGER.warn("WARN", "Failed to add doc read mark. entityName=" + entityName + ", docId="
                    + docId, e);
        }
    }
}
