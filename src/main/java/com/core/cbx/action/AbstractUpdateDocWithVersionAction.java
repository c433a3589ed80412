package com.core.cbx.action;

import com.core.cbx.action.actionContext.UpdateDocWithVersion;
import com.core.cbx.action.exception.ActionDenyException;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.DocNotLatestActionException;
import com.core.cbx.action.workerAction.AmendDocWorkerAction;
import com.core.cbx.action.workerAction.ConfirmDocWorkerAction;
import com.core.cbx.action.workerAction.DocReadMarkWorkerAction;
import com.core.cbx.action.workerAction.LockDocWorkerAction;
import com.core.cbx.action.workerAction.SaveDocWorkerAction;
import com.core.cbx.action.workerAction.UnlockDocWorkerAction;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;

import org.apache.commons.lang.StringUtils;

/**
 * An abstract action used to update a document.
 *
 * @param <T> The type of action context.
 */
public abstract class AbstractUpdateDocWithVersionAction<T extends UpdateDocWithVersion> extends BaseAction<T> implements Transactional, CheckDocLockByOthers {

    /**
     * Whether the document passed the checks in preprocess.
     */
    protected boolean isValidated;

    @Override
    protected void preprocess(T actionContext) throws ActionException {
        // The flag is reset first because the instance keeps it between phases. A failed lock
        // leaves it false, so process does nothing.
        isValidated = false;

        super.preprocess(actionContext);

        DynamicEntity doc = actionContext.getDoc();

        // A failed lock is not an exception: RETURN_CODE "1" and the unchanged doc are returned to
        // the caller.
        if (!lockDoc(doc)) {
            logger.debug("Document cannot be locked by current user");
            actionContext.setResult("RETURN_CODE", "1");
            actionContext.setResult("docEntity", doc);

            return;
        }

        // The lock is released before throwing, since postprocess may not run on this path.
        if (!DynamicEntityModel.isDocLatestRevision(doc) || !doc.getBoolean("isLatest", Boolean.TRUE)) {
            unlockDoc(doc);
            throw new DocNotLatestActionException("Document is not the latest revision");
        }

        // A pending doc is denied; rolling back the action's transaction drops the lock taken above.
        if (StringUtils.equals("pending", doc.getString("editingStatus"))) {
            throw new ActionDenyException("Doucment is pending");
        }

        isValidated = true;
    }

    /**
     * Left empty so that no post-authorization check applies to version updates.
     */
    @Override
    protected void postAuthorize(T actionContext) throws ActionException {
    }

    @Override
    protected void process(T actionContext) throws ActionException {
        // When the lock failed, the doc is neither amended, updated, confirmed nor saved.
        if (!isValidated) {
            return;
        }

        DynamicEntity doc = actionContext.getDoc();

        // The order matters. A confirmed doc is amended first so the subclass edits a new editable
        // version, then that version is confirmed and saved.
        amendConfirmedDoc(doc);

        // update doc
        updateDocument(doc);

        // confirm doc
        confirmDoc(doc);

        // save doc
        saveDoc(doc);

        // RETURN_CODE "0" is set only after a successful save.
        actionContext.setResult("docEntity", doc);
        actionContext.setResult("RETURN_CODE", "0");
    }

    @Override
    protected void postprocess(T actionContext) throws ActionException {

        DynamicEntity doc = actionContext.getDoc();

        // read mark
        DocReadMarkWorkerAction docReadMarkWorkerAction = new DocReadMarkWorkerAction(doc);
        docReadMarkWorkerAction.execute();

        // unlock doc
        unlockDoc(doc);
        doc.remove("lockingStatus");
    }

    /**
     * Only a doc whose editingStatus is "confirmed" is amended. Drafts are updated in place.
     */
    private void amendConfirmedDoc(DynamicEntity doc) throws ActionException {
        if (StringUtils.equals("confirmed", doc.getString("editingStatus"))) {
            AmendDocWorkerAction workerAction = new AmendDocWorkerAction(doc);
            workerAction.execute();
        }
    }

    /**
     * Updates document.
     * 
     * @param doc The doc to be updated.
     * @throws ActionException When there is any error.
     */
    protected abstract void updateDocument(DynamicEntity doc) throws ActionException;

    /**
     * Locks a document.
     * 
     * @param doc The document to be locked.
     * @return Whether the document was locked.
     * @throws ActionException When there is any error.
     */
    protected static boolean lockDoc(DynamicEntity doc) throws ActionException {
        LockDocWorkerAction lockWorker = new LockDocWorkerAction(doc);
        lockWorker.execute();

        // Returns the worker's result, which is false when someone else holds the lock.
        return lockWorker.isResult();
    }

    /**
     * Unlocks a document.
     * 
     * @param doc The document to be unlocked.
     * @throws ActionException When there is any error.
     */
    protected static void unlockDoc(DynamicEntity doc) throws ActionException {
        UnlockDocWorkerAction unlockWorker = new UnlockDocWorkerAction(doc);
        unlockWorker.execute();
    }

    /**
     * Confirms doc.
     * 
     * @param doc The doc to be confirmed.
     * @throws ActionException When there is any error.
     */
    private void confirmDoc(DynamicEntity doc) throws ActionException {
        ConfirmDocWorkerAction confirmWorker = new ConfirmDocWorkerAction(doc);
        confirmWorker.execute();
    }

    /**
     * Saves doc to database.
     * 
     * @param doc The doc to be saved.
     * @throws ActionException When there is any error.
     */
    private void saveDoc(DynamicEntity doc) throws ActionException {
        SaveDocWorkerAction saveWorker = new SaveDocWorkerAction(doc);
        saveWorker.execute();
    }
}
