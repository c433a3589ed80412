/*
 * Holds string constants for the CpmTaskFtl entity and its history entity, together with the
 * camelCase field keys their records use. The layout is the same as in CpmTask. The nested
 * EditingStatus and DocStatus interfaces add nothing beyond the EntityConstants members they
 * inherit, and WorkflowStatus is empty.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface CpmTaskFtl {
    // ===================== BEGIN ENTITY ===================== //
    String ENTITY_NAME_CPM_TASK_FTL = "CpmTaskFtl";

    String ENTITY_NAME_CPM_TASK_FTL_HISTORY = "CpmTaskFtlHistory";
    // ===================== END ENTITY ===================== //

    // ===================== BIGIN FIELD NAME ===================== //
    String APPLIED_LEVEL = "appliedLevel";

    /**
     * Only the createUser and updateUser keys are declared here. Keys such as createUserName and
     * createdBy, found in CpmTask, have no counterpart in this interface.
     */
    String CREATE_USER = "createUser";

    String CREATED_ON = "createdOn";

    String DOC_REVISION = "docRevision";

    String DOC_STATUS = "docStatus";

    String DOC_VERSION = "docVersion";

    String DOMAIN_ID = "domainId";

    String EDITING_STATUS = "editingStatus";

    String ENTITY_VERSION = "entityVersion";

    String FIELD_ID = "fieldId";

    String FTL = "ftl";

    String ID = "id";

    String INTERNAL_SEQ_NO = "internalSeqNo";

    String IS_LATEST = "isLatest";

    String ITEM_ENTITY_NAME = "itemEntityName";

    String ITEM_ID = "itemId";

    String ITEM_REVISION = "itemRevision";

    String MODULE = "module";

    String NAME = "name";

    String OPERATION = "operation";

    String PARENT_ID = "parentId";

    String PATH = "path";

    String REF_NO = "refNo";

    String REF_VALUE = "refValue";

    String REVISION = "revision";

    String STATUS = "status";

    String TYPE = "type";

    String UPDATE_USER = "updateUser";

    String UPDATED_ON = "updatedOn";

    String VALUE_AFTER = "valueAfter";

    String VALUE_BEFORE = "valueBefore";

    String VERSION = "version";

    /**
     * The module id is cpmTaskFtl, which differs from the entity name only in the case of its
     * first letter.
     */
    String MODULE_ID = "cpmTaskFtl";

    // ================= END FIELD NAME ================= //

    interface WorkflowStatus {
    }

    /**
     * This interface declares nothing itself, so each member reached through it, or through
     * DocStatus below, is inherited from EntityConstants.
     */
    interface EditingStatus extends EntityConstants.EditingStatus {
    }

    interface DocStatus extends EntityConstants.DocStatus {
    }
}
