/*
 * Carries one delivery: the entity being sent, the sending user and the domain it came from, the
 * recipient domain ids, and the entities produced in recipient domains. Handlers fill it on send
 * and append to its delivered list while receiving.
 */
package com.core.cbx.domain.delivery.entity;

import com.core.cbx.data.entity.DynamicEntity;

import java.util.ArrayList;
import java.util.List;

public class DeliveryDocument {

    private String                 senderDomainId;
    private String                 senderUserId;
    /**
     * Both lists start empty, so the getters return a non-null list unless a setter was given
     * null. The getters hand out the live list, not a copy.
     */
    private List<String>           recipientList        = new ArrayList<>();
    /**
     * Fixed at construction. The copy handler passes a delivery copy here and the status-update
     * handler passes the caller's own entity.
     */
    private final DynamicEntity    document;
    private List<DynamicEntity>    deliveredDocuments   = new ArrayList<>();

    public DeliveryDocument(DynamicEntity document) {
        this.document = document;
    }

    /**
     * sender domain id
     */
    public String getSenderDomainId() {
        return senderDomainId;
    }

    public void setSenderDomainId(String senderDomainId) {
        this.senderDomainId = senderDomainId;
    }

    /**
     * sender user id
     */
    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    public List<String> getRecipientList() {
        return recipientList;
    }

    public void setRecipientList(List<String> recipientList) {
        this.recipientList = recipientList;
    }

    public DynamicEntity getDocument() {
        return document;
    }

    public List<DynamicEntity> getDeliveredDocuments() {
        return deliveredDocuments;
    }

    public void setDeliveredDocuments(List<DynamicEntity> deliveredDocuments) {
        this.deliveredDocuments = deliveredDocuments;
    }

}
