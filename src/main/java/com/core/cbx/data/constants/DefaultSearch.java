/*
 * Names the DefaultSearch entity, its DefaultSearchFields entity and the camelCase keys for their
 * fields, including fromValue, toValue and operator and the view, viewId and viewColumn keys.
 * MODULE_ID is the entity name with a lower-case first letter. The nested status interfaces only
 * re-expose EntityConstants values, and WorkflowStatus is empty.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface DefaultSearch {
    String ENTITY_NAME_DEFAULT_SEARCH = "DefaultSearch";
    /**
     * Unlike DefaultProfileField, this entity name is plural (DefaultSearchFields), so the two
     * names cannot be built by one suffix rule.
     */
    String ENTITY_NAME_DEFAULT_SEARCH_FIELDS = "DefaultSearchFields";
    String CREATE_USER = "createUser";
    String CREATED_ON = "createdOn";
    String DOC_STATUS = "docStatus";
    String DOMAIN_ID = "domainId";
    String EDITING_STATUS = "editingStatus";
    String ENTITY_VERSION = "entityVersion";
    String FIELDS = "fields";
    String FROM_VALUE = "fromValue";
    String HUB_DOMAIN_ID = "hubDomainId";
    String ID = "id";
    String INTEGRATION_NOTE = "integrationNote";
    String INTEGRATION_SOURCE = "integrationSource";
    String INTEGRATION_STATUS = "integrationStatus";
    String INTERNAL_SEQ_NO = "internalSeqNo";
    String IS_FOR_REFERENCE = "isForReference";
    String NAME = "name";
    String OPERATOR = "operator";
    String PARENT_ID = "parentId";
    String REF_NO = "refNo";
    String REVISION = "revision";
    String STATUS = "status";
    String TO_VALUE = "toValue";
    String UPDATE_USER = "updateUser";
    String UPDATED_ON = "updatedOn";
    String VERSION = "version";
    String VIEW = "view";
    String VIEW_ID = "viewId";
    String VIEW_COLUMN = "viewColumn";

    String MODULE_ID = "defaultSearch";

    interface EditingStatus extends EntityConstants.EditingStatus {
    }

    interface DocStatus extends EntityConstants.DocStatus {
    }

    interface WorkflowStatus {
    }
}
