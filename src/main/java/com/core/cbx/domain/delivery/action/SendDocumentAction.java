/*
 * Sends the entity taken from the action context through the delivery model, stores the resulting
 * delivery document on the context and records a success or failure status.
 */
package com.core.cbx.domain.delivery.action;

import com.core.cbx.action.BaseAction;
import com.core.cbx.action.actionContext.SendDocument;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.domain.delivery.DeliveryModel;
import com.core.cbx.domain.delivery.entity.DeliveryDocument;
import com.core.cbx.domain.delivery.exception.DeliveryException;

public class SendDocumentAction extends BaseAction<SendDocument> {

    @Override
    protected void process(SendDocument actionContext)
        throws ActionException {

        DynamicEntity doc = actionContext.getDoc();
        try {
            DeliveryDocument deliveryDoc = DeliveryModel.sendDocument(doc);

            // The delivery document is set before the success status, so a caller that sees
            // success can read it.
            actionContext.setDocument(deliveryDoc);
            actionContext.setResult("status", Integer.valueOf(SendDocument.STATUS_SUCCESSFUL));
        } catch (DeliveryException e) {
            // Status is recorded before the handler converts the DeliveryException, so failure is
            // visible on the context. Other exception types pass through with no status set.
            actionContext.setResult("status", Integer.valueOf(SendDocument.STATUS_FAILED));
            throw ActionExceptionHandler.getInstance().handle(e, actionContext);
        }
    }

}
