package com.core.cbx.action;

import com.core.cbx.action.actionContext.UpdateDocWithVersion;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.DocReadMarkWorkerAction;
import com.core.cbx.action.workerAction.SendDocStatusUpdateWorkerAction;
import com.core.cbx.action.workerAction.SendDocumentWorkerAction;
import com.core.cbx.action.workerAction.WorkerAction;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.domain.delivery.DeliveryModel;

import org.apache.commons.lang.StringUtils;

/**
 * An abstract action used to set the status of a document.
 *
 * @param <T> The type of action context.
 */
public abstract class AbstractSetDocStatusWithVersionAction<T extends UpdateDocWithVersion> extends AbstractUpdateDocWithVersionAction<T> {

    private String originalEditingStatus;
    private Long lastConfirmedDocVersion;

    @Override
    protected void preprocess(T actionContext) throws ActionException {
        DynamicEntity doc = actionContext.getDoc();

        originalEditingStatus = doc.getString("editingStatus");
        // When the doc was confirmed, its current version is the last confirmed one; otherwise the
        // version is taken to be one past it, so 1 is subtracted. For example, a draft at version
        // 5 looks for send history at version 4.
        lastConfirmedDocVersion = StringUtils.equals(originalEditingStatus, "confirmed") ? doc.getVersion().longValue()
                : doc.getVersion().longValue() - 1L;

        // The state is captured before super.preprocess, which may lock the doc or throw, so it
        // reflects the doc as loaded.
        super.preprocess(actionContext);
    }

    @Override
    protected void postprocess(T actionContext) throws ActionException {

        DynamicEntity doc = actionContext.getDoc();

        // read mark
        DocReadMarkWorkerAction docReadMarkWorkerAction = new DocReadMarkWorkerAction(doc);
        docReadMarkWorkerAction.execute();

        try {
            WorkerAction workerAction = null;
            // Only a doc that process changed (the lock was taken) gets a delivery or status
            // update: broadcast entities always, other entities only when they were already sent
            // at the last confirmed version.
            if (isValidated && DeliveryModel.getBroadcastDeliveryEntityList().contains(doc.getEntityName())) {
                workerAction = getUpdateStatusWorkerAction(doc);
            } else if (isValidated && DeliveryModel.hasSendHistory(doc, lastConfirmedDocVersion)) {
                logger.info("Re-deliver documnet to recipients due to work flow status update. [" 
                        + doc.getEntityName() + " ID: " +doc.getId()+ "]");
                
                workerAction = getUpdateStatusWorkerAction(doc);
            }

            if (workerAction != null) {
                workerAction.execute();
            }
        } catch (DataException e) {
            // A failed delivery rolls back the action's transaction, which also drops the lock
            // taken in preprocess.
            throw new ActionException(null, "Fail to deliver the document.", e);
        }

        // unlock doc
        unlockDoc(doc);
        // The locking flag is dropped from the in-memory entity so the returned doc does not show
        // it as locked.
        doc.remove("lockingStatus");
    }

    private WorkerAction getUpdateStatusWorkerAction(DynamicEntity doc) {
        WorkerAction workerAction;

        // A doc that was a draft before this action has never been delivered in this state, so it
        // is sent in full. Any other state sends only the status field change.
        if (StringUtils.equals(originalEditingStatus, "draft")) {
            logger.info("Re-deliver documnet to recipients due to document status update. [" 
                    + doc.getEntityName() + " ID: " +doc.getId()+ "]");
                      
            workerAction = new SendDocumentWorkerAction(doc);

        } else {
            logger.info("Send documnet status update to recipients due to document status update. [" 
                    + doc.getEntityName() + " ID: " +doc.getId()
                    + ", " + "Update " + getStatusFieldID() + " to " + doc.getString("status") + "]");
            
            // Boolean.TRUE.booleanValue() is simply the literal true.
            workerAction = new SendDocStatusUpdateWorkerAction(doc, getStatusFieldID(), Boolean.TRUE.booleanValue());
        }
        return workerAction;
    }

    /**
     * Gets the status field ID.
     * 
     * @return Status field ID.
     */
    protected abstract String getStatusFieldID();
}
