/*
 * Asks the delivery model to send a status update for one document, naming the field that holds
 * the status. The flag telling it whether a save-document transaction is required defaults to
 * false. Delivery failures are turned into action exceptions by the shared handler.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.domain.delivery.DeliveryModel;
import com.core.cbx.domain.delivery.exception.DeliveryException;

public class SendDocStatusUpdateWorkerAction implements WorkerAction {

    private final DynamicEntity doc;
    private final String statusFieldID;
    /**
     * Only the three-argument constructor sets this; otherwise it is false.
     */
    private boolean isRequiredSaveDocTransaction = false;

    public SendDocStatusUpdateWorkerAction(final DynamicEntity doc, final String statusFieldID) {
        this.doc = doc;
        this.statusFieldID = statusFieldID;
    }

    public SendDocStatusUpdateWorkerAction(final DynamicEntity doc, final String statusFieldID,
            final boolean isRequiredSaveDocTransaction) {
        this.doc = doc;
        this.statusFieldID = statusFieldID;
        this.isRequiredSaveDocTransaction = isRequiredSaveDocTransaction;
    }

    public void execute() throws ActionException {
        try {
            DeliveryModel.sendDocumentStatusUpdate(doc, statusFieldID, isRequiredSaveDocTransaction);
        } catch (DeliveryException e) {
            // handle returns the exception to throw, and it is given no extra context here.
            throw ActionExceptionHandler.getInstance().handle(e, null);
        }

    }

    public DynamicEntity getDoc() {
        return this.doc;
    }

}
