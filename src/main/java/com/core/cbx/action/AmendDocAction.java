/*
 * Amends a document only after the current user has locked it and it is confirmed as the latest
 * revision. The outcome goes in RETURN_CODE: 1 when locking fails, 2 when the document is not the
 * latest revision, and 0 after the amend worker runs. docEntity is set in all three cases. Because
 * the class implements CheckDocLockByOthers, BaseAction's pre-authorize step rejects a document
 * locked by another user before process runs, unless ACL checking is skipped.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.AmendDoc;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.AmendDocWorkerAction;
import com.core.cbx.action.workerAction.LockDocWorkerAction;
import com.core.cbx.action.workerAction.UnlockDocWorkerAction;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;

public class AmendDocAction<T extends AmendDoc> extends BaseAction<T> implements Transactional, CheckDocLockByOthers{

    @Override
    protected void process(T actionContext) throws ActionException {
        DynamicEntity doc = actionContext.getDoc();

        // Lock doc
        boolean lockDoc = lockDoc(doc);
        if (!lockDoc) {
            logger.debug("Document cannot be locked by current user");
            actionContext.setResult("RETURN_CODE", "1");
            actionContext.setResult("docEntity", doc);
            return;
        }

        // Check if document is latest revision
        boolean isLatestRevision = DynamicEntityModel.isDocLatestRevision(doc);
        if (!isLatestRevision) {
            logger.debug("Document is not the latest revision");
            // The lock taken above is released because no amend follows. On the success path this
            // method leaves the lock held.
            unlockDoc(doc);
            actionContext.setResult("RETURN_CODE", "2");
            actionContext.setResult("docEntity", doc);
            return;
        }

        // Execute Worker
        AmendDocWorkerAction workerAction = new AmendDocWorkerAction(doc);
        workerAction.execute();
        actionContext.setResult("RETURN_CODE", "0");
        actionContext.setResult("docEntity", doc);
    }

    /**
     * This empty override drops the ACL re-check that BaseAction would otherwise run after
     * process.
     */
    @Override
    protected void postAuthorize(T actionContext) throws ActionException {
    }

    private boolean lockDoc(DynamicEntity doc) throws ActionException {
        LockDocWorkerAction lockWorker = new LockDocWorkerAction(doc);
        lockWorker.execute();
        // Success is read from the worker's isResult after execute, not from a return value.
        return lockWorker.isResult();
    }

    private void unlockDoc(DynamicEntity doc) throws ActionException {
        UnlockDocWorkerAction unlockWorker = new UnlockDocWorkerAction(doc);
        unlockWorker.execute();
    }

}
