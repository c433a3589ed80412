/*
 * Names the DocLock entity and its field keys, among them docId, userId, sessionId and moduleCode.
 * The nested status interfaces re-expose EntityConstants values, and WorkflowStatus is empty.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface DocLock {
    String ENTITY_NAME_DOC_LOCK = "DocLock";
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
    String MODULE_CODE = "moduleCode";
    String REVISION = "revision";
    /**
     * The deprecated SEASON_ID further down holds this same string, so both constants address the
     * same sessionId field.
     */
    String SESSION_ID = "sessionId";
    String STATUS = "status";
    String UPDATE_USER = "updateUser";
    /**
     * The deprecated UPDATE_ON further down holds this same "updatedOn" string.
     */
    String UPDATED_ON = "updatedOn";
    String USER_ID = "userId";
    String VERSION = "version";

    String MODULE_ID = "docLock";

    interface EditingStatus extends EntityConstants.EditingStatus {
    }

    interface DocStatus extends EntityConstants.DocStatus {
    }

    interface WorkflowStatus {
    }

    /** @deprecated */
    @Deprecated
    String SEASON_ID = "sessionId";
    /** @deprecated */
    @Deprecated
    String UPDATE_ON = "updatedOn";
}
