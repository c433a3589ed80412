/*
 * Context for sending an entity, with the delivery document set after construction and null until
 * then. RESULT_STATUS names the result key, whose values are 1 for success or 2 for failure.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.domain.delivery.entity.DeliveryDocument;

public class SendDocument extends BaseActionContext {
    public static final String RESULT_STATUS = "status";

    public static final int STATUS_SUCCESSFUL = 1;
    public static final int STATUS_FAILED = 2;
    
    private DeliveryDocument document;

    public SendDocument(DynamicEntity entity) {
        super(entity);
    }

    public DeliveryDocument getDocument() {
        return document;
    }

    public void setDocument(DeliveryDocument document) {
        this.document = document;
    }
}
