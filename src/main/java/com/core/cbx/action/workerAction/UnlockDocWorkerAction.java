package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.locking.service.DocLockManager;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.transaction.TransactionManager;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.apache.commons.lang.StringUtils;

/**
 * Unlock a document by current logon user
 * 
 */
public class UnlockDocWorkerAction implements WorkerAction {

    private static final CNTLogger LOGGER = LogFactory.getLogger(UnlockDocWorkerAction.class);

    private final String docId;

    private final String userId;

    private boolean unlockedByUser = false;

    private boolean newDoc = false;

    public UnlockDocWorkerAction(final String docId) {
        this.docId = docId;
        // The current user is captured at construction, so the unlock runs for whoever was logged
        // in then.
        this.userId = AuthenticationUtil.getUser().getId();
    }

    public UnlockDocWorkerAction(final DynamicEntity doc) {
        this(doc.getId());
        // A new document cannot have a lock yet, so execute skips the lock lookup for it.
        this.newDoc = doc.isNewEntity();
    }

    /**
     * Constructor: Unlock document by current logon user
     * 
     * @param docId - the document id
     * @param userId - the user id, ignored
     */
    @Deprecated
    public UnlockDocWorkerAction(String docId, String userId) {
        this(docId);

    }

    public void execute() throws ActionException {
        // try to unlock doc
        // 1. if the doc is still new, set unlock by user as true should be
        // enough
        if (newDoc || StringUtils.isBlank(docId)) {
            LOGGER.debug("Document is new or docId is empty. Document is assumed to be unlocked");
            this.unlockedByUser = true;
            return;
        }

        // not new, means it might be locked, unlock by current user
        // Get transaction
        boolean newTx1 = false;
        UserTransaction utx1 = null;

        try {
            // Begin transaction if none is active
            utx1 = TransactionManager.getUserTransaction();
            // A transaction is begun here only when one exists and is not already active; an outer
            // active transaction is joined and left for its owner to commit or roll back.
            newTx1 = utx1 != null && utx1.getStatus() != Status.STATUS_ACTIVE;
            beginTran(newTx1, utx1);

            if (DocLockManager.isLockedByUser(docId, userId)) {
                DocLockManager.unlock(docId);
                unlockedByUser = true;
            } else {
                LOGGER.warn("WARN", "the document [" + this.docId + "] is not locked by current user");
            }

            // Commit transaction
            commitTran(newTx1, utx1);

        } catch (Exception e) {
            // Rollback runs only for a transaction started here, and its own failure is logged so
            // the original error is the one thrown.
            rollback(newTx1, utx1);
            throw new ActionException("010004", "Exception occurred. Failed to unlock the document.", e);
        }
    }

    public boolean isUnlockedByUser() {
        return this.unlockedByUser;
    }

    private void beginTran(boolean newTx1, UserTransaction utx1) throws DataException {
        if (newTx1) {
            TransactionManager.begin(utx1);
        }
    }

    private void commitTran(boolean newTx1, UserTransaction utx1) throws DataException {
        if (newTx1) {
            TransactionManager.commit(utx1);
        }
    }

    private void rollback(boolean newTx1, UserTransaction utx1) throws ActionException {
        if (newTx1) {
            try {
                TransactionManager.rollback(utx1);
            } catch (Exception e) {
                LOGGER.warn("warn", "TransactionManager fail to rollback the changes", e);
            }

        }

    }

}
