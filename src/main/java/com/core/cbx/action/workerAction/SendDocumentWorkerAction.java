/*
 * Sends one document through the delivery model and turns any delivery failure into an action
 * exception through the shared handler.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.domain.delivery.DeliveryModel;
import com.core.cbx.domain.delivery.exception.DeliveryException;

public class SendDocumentWorkerAction implements WorkerAction {

    private final DynamicEntity doc;

    public SendDocumentWorkerAction(final DynamicEntity doc) {
        this.doc = doc;
    }

    public void execute() throws ActionException {
        try {
            DeliveryModel.sendDocument(doc);
        } catch (DeliveryException e) {
            // The handler builds the exception from the delivery failure, with no extra context.
            throw ActionExceptionHandler.getInstance().handle(e, null);
        }

    }

    public DynamicEntity getDoc() {
        return this.doc;
    }

}
