package com.core.cbx.action;

import com.core.cbx.action.actionContext.EditDoc;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.LockDocWorkerAction;
import com.core.cbx.action.workerAction.UnlockDocWorkerAction;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * <p>
 * Implement the business logic of {@link EditDoc} action.
 * </p>
 * <ul>
 * <li>Lock the doc:Lock successes, return code "0"</li>
 * <li>Lock the doc:Lock not success, return code "1"</li>
 * <li>Lock the doc:doc is not the latest version, return code "2"</li>
 * </ul>
 * 
 */
public class EditDocAction<T extends EditDoc> extends BaseAction<T> implements Transactional, CheckDocLockByOthers {
    @Override
    protected void process(T actionContext) throws ActionException {
        DynamicEntity doc = actionContext.getDoc();
        // When the lock fails, code 1 is returned with the doc as given, and the revision check is
        // never reached.
        if (!lockedDoc(doc)) {
            logger.debug("Document cannot be locked by current user");
            actionContext.setResult("RETURN_CODE", "1");
            actionContext.setResult("docEntity", doc);
            return;
        }
        // The doc counts as stale if the model says it is not the latest revision or its isLatest
        // flag is false. A missing flag counts as true.
        if (!DynamicEntityModel.isDocLatestRevision(doc) || !doc.getBoolean("isLatest", Boolean.TRUE)) {
            logger.debug("Document is not the latest revision");
            // The lock taken just above is released before returning code 2, so a stale doc is not
            // left locked.
            unlockDoc(doc);
            actionContext.setResult("RETURN_CODE", "2");
            actionContext.setResult("docEntity", doc);
            return;
        }
        // Code 0 means the doc is locked by this user and is the latest revision.
        actionContext.setResult("RETURN_CODE", "0");
        actionContext.setResult("docEntity", doc);
    }

    private boolean lockedDoc(DynamicEntity doc) throws ActionException {
        LockDocWorkerAction lockWorker = new LockDocWorkerAction(doc);
        lockWorker.execute();
        return lockWorker.isResult();
    }

    private void unlockDoc(DynamicEntity doc) throws ActionException {
        UnlockDocWorkerAction unlockWorker = new UnlockDocWorkerAction(doc);
        unlockWorker.execute();

    }

    @Override
    protected void postAuthorize(T actionContext) throws ActionException {
    }

}
