/*
 * Runs the receive step for the document held in the action context, records a numeric status
 * result and turns a delivery failure into an action exception.
 */
package com.core.cbx.domain.delivery.action;

import com.core.cbx.action.BaseAction;
import com.core.cbx.action.actionContext.ReceiveDocument;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.domain.delivery.DeliveryModel;
import com.core.cbx.domain.delivery.exception.DeliveryException;

public class ReceiveDocumentAction extends BaseAction<ReceiveDocument> {

    @Override
    protected void process(ReceiveDocument actionContext)
        throws ActionException {

        try {
            DeliveryModel.receiveDocument(actionContext.getDocument());
            actionContext.setResult("status", Integer.valueOf(ReceiveDocument.STATUS_SUCCESSFUL));
        } catch (DeliveryException e) {
            // The failed status is stored before throwing, so the context still carries it when
            // processing ends in an exception. Only DeliveryException is caught here.
            actionContext.setResult("status", Integer.valueOf(ReceiveDocument.STATUS_FAILED));
            throw ActionExceptionHandler.getInstance().handle(e, actionContext);
        }
    }

}
