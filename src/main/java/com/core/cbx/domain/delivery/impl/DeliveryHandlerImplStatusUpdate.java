/*
 * Delivers only a status change. Send wraps the original entity with sender and recipients and
 * calls the inherited receive, and receive synchronizes the configured status field of that entity
 * to each recipient domain. Whether a save transaction is requested is set per instance.
 */
package com.core.cbx.domain.delivery.impl;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.data.SynchronizationModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.domain.delivery.AbstractDeliveryHandler;
import com.core.cbx.domain.delivery.entity.DeliveryDocument;
import com.core.cbx.security.AuthenticationUtil;

import java.util.List;
import java.util.Map;

public class DeliveryHandlerImplStatusUpdate extends AbstractDeliveryHandler {

    private final String                     statusFieldID;
    /**
     * False unless the two-argument constructor sets it. It is reported through
     * isSaveDocTransaction.
     */
    private boolean                      isRequiredSaveDocTransaction = false;

    public DeliveryHandlerImplStatusUpdate(String statusFieldID) {
        this.statusFieldID = statusFieldID;
    }

    public DeliveryHandlerImplStatusUpdate(String statusFieldID, boolean isRequiredSaveDocTransaction) {
        this.statusFieldID = statusFieldID;
        this.isRequiredSaveDocTransaction = isRequiredSaveDocTransaction;
    }

    @Override
    protected DeliveryDocument processSend(DynamicEntity document, List<String> recipientList)
        throws SystemException {

        // No copy is made, unlike the copy handler, so the caller's entity itself is carried.
        DeliveryDocument deliveryDoc = new DeliveryDocument(document);
        deliveryDoc.setSenderDomainId(AuthenticationUtil.getUserCurrentDomainId());
        deliveryDoc.setSenderUserId(AuthenticationUtil.getUser().getId());
        deliveryDoc.setRecipientList(recipientList);

        /* status update */
        this.receive(deliveryDoc);

        return deliveryDoc;
    }

    @Override
    protected void processRecieve(DeliveryDocument deliveryDoc)
        throws SystemException {

        for (String recipent : deliveryDoc.getRecipientList()) {
            // Each recipient gets one status synchronization for the same field. An empty list
            // does nothing, and the delivered list is never filled.
            SynchronizationModel.synchronizeDocumentStatus(deliveryDoc.getDocument(), recipent, getStatusFieldID());
        }
    }

    @Override
    protected boolean isSaveDocTransaction() {
        return this.isRequiredSaveDocTransaction;
    }

    private String getStatusFieldID() {
        return this.statusFieldID;
    }

    @Override
    protected Map<String, Object> getDeliveryHandleParams() {
        // Status-update delivery supplies no handler parameters.
        return null;
    }

}
