/*
 * Discards edits to a document. A never-saved document is replaced by a fresh blank one of the
 * same entity. An existing document is unlocked, reloaded by module, entity version and id, and
 * then marked as read. In both cases the outcome is returned as "docEntity".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.DiscardDoc;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.DocReadMarkWorkerAction;
import com.core.cbx.action.workerAction.LoadDocWorkerAction;
import com.core.cbx.action.workerAction.NewDocWorkerAction;
import com.core.cbx.action.workerAction.UnlockDocWorkerAction;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

/**
 * <p>
 * Implement the business logic of {@link DiscardDoc} action.
 * </p>
 * <ul>
 * <li>If the doc is just created({@link DynamicEntity#isNewEntity()} is
 * true), then a new {@link DynamicEntity} is created.</li>
 * <li>If it is an existing doc, then it is unlocked and reloaded.</li>
 * </ul>
 * 
 */
public class DiscardDocAction<T extends DiscardDoc> extends BaseAction<T> implements Transactional, CheckDocLockByOthers {
    @Override
    protected void process(T actionContext) throws ActionException {

        DynamicEntity doc = actionContext.getDoc();
        if (doc.isNewEntity()) {
            NewDocWorkerAction newDocWorkerAction = new NewDocWorkerAction(doc.getEntityName());
            newDocWorkerAction.execute();
            actionContext.setResult("docEntity", newDocWorkerAction.getDoc());
        } else {
            UnlockDocWorkerAction unlockWorker = new UnlockDocWorkerAction(doc);
            // The unlock runs before the reload, so the copy returned is read only after the lock
            // has been released.
            unlockWorker.execute();

            doc = reloadDoc(doc);

            actionContext.setResult("docEntity", doc);
        }

    }

    private DynamicEntity reloadDoc(DynamicEntity doc) throws ActionException {
        // Reloads using the in-memory document's own entity version and id, so the same version
        // the caller held is fetched again.
        LoadDocWorkerAction loadDocWorkerAction = new LoadDocWorkerAction(this.getEntityModule(doc), doc.getEntityVersion().intValue(), doc.getId());
        loadDocWorkerAction.execute();
        DynamicEntity entity = loadDocWorkerAction.getEntity();
        // The reloaded entity is passed to the read-mark worker before it is returned.
        DocReadMarkWorkerAction docReadMarkWorkerAction = new DocReadMarkWorkerAction(entity);
        docReadMarkWorkerAction.execute();
        return entity;
    }

    /**
     * Reads the module from the latest definition of the document's entity. On a DataException it
     * returns null, and that null is passed to the loader as the module.
     */
    private String getEntityModule(DynamicEntity doc) {
        try {
            return EntityDefManager.getLatestEntityDefinition(doc.getEntityName()).getModule();
        } catch (DataException e) {
            return null;
        }
    }

    @Override
    protected void postAuthorize(T actionContext) throws ActionException {
    }

}
