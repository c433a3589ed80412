/*
 * Names the DocTransaction entity and its field keys. The transaction-prefixed keys (channel,
 * direction, from, to, note, ref, refId, refType, type, version) sit alongside common keys such as
 * createUser and updatedOn, which carry the same strings as in the other constants interfaces. The
 * status interfaces re-expose EntityConstants values, and WorkflowStatus is empty.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface DocTransaction {
    String ENTITY_NAME_DOC_TRANSACTION = "DocTransaction";
    String CREATE_USER = "createUser";
    String CREATED_ON = "createdOn";
    String DOC_ID = "docId";
    String DOC_STATUS = "docStatus";
    String DOMAIN_ID = "domainId";
    String EDITING_STATUS = "editingStatus";
    String ENTITY_VERSION = "entityVersion";
    String HUB_DOMAIN_ID = "hubDomainId";
    String ID = "id";
    String INTEGRATION_NOTE = "integrationNote";
    String INTEGRATION_SOURCE = "integrationSource";
    String INTEGRATION_STATUS = "integrationStatus";
    String IS_FOR_REFERENCE = "isForReference";
    String REVISION = "revision";
    String STATUS = "status";
    String TRANSACTION_CHANNEL = "transactionChannel";
    String TRANSACTION_DIRECTION = "transactionDirection";
    String TRANSACTION_FROM = "transactionFrom";
    String TRANSACTION_NOTE = "transactionNote";
    String TRANSACTION_REF = "transactionRef";
    String TRANSACTION_REF_ID = "transactionRefId";
    String TRANSACTION_REF_TYPE = "transactionRefType";
    String TRANSACTION_TO = "transactionTo";
    String TRANSACTION_TYPE = "transactionType";
    /**
     * TRANSACTION_VERSION ("transactionVersion") is a separate key from VERSION and
     * ENTITY_VERSION, so each of the three names its own field.
     */
    String TRANSACTION_VERSION = "transactionVersion";
    String UPDATE_USER = "updateUser";
    String UPDATED_ON = "updatedOn";
    String VERSION = "version";

    String MODULE_ID = "docTransaction";

    interface EditingStatus extends EntityConstants.EditingStatus {
    }

    interface DocStatus extends EntityConstants.DocStatus {
    }

    interface WorkflowStatus {
    }
}
