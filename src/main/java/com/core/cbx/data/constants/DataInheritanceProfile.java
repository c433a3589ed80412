/*
 * Declares string constants for the DataInheritanceProfile module: two entity names, camelCase key
 * strings, a module id and nested status interfaces. Callers use these names rather than literals,
 * and as compile-time constants the values are copied into each using class, so a changed value
 * needs those classes recompiled.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface DataInheritanceProfile {

    public static final String ENTITY_NAME_DATA_INHERITANCE_PROFILE = "DataInheritanceProfile";
    public static final String ENTITY_NAME_DATA_INHERITANCE_PROFILE_HISTORY = "DataInheritanceProfileHistory";
    public static final String ACTION_ID = "actionId";
    public static final String CREATE_USER = "createUser";
    public static final String CREATED_ON = "createdOn";
    /**
     * Of the source and destination keys, only the destination side has a condition id. Both sides
     * have an entity name.
     */
    public static final String DESTINATION_CONDITION_ID = "destinationConditionId";
    public static final String DESTINATION_ENTITY_NAME = "destinationEntityName";
    /**
     * dmrName and dmrVersion are texts also declared in DataMappingRule; the two declarations are
     * independent.
     */
    public static final String DMR_NAME = "dmrName";
    public static final String DMR_VERSION = "dmrVersion";
    public static final String DOC_REVISION = "docRevision";
    public static final String DOC_STATUS = "docStatus";
    public static final String DOC_VERSION = "docVersion";
    public static final String DOMAIN_ID = "domainId";
    public static final String EDITING_STATUS = "editingStatus";
    public static final String ENTITY_VERSION = "entityVersion";
    public static final String FIELD_ID = "fieldId";
    public static final String ID = "id";
    public static final String INTERNAL_SEQ_NO = "internalSeqNo";
    public static final String IS_LATEST = "isLatest";
    public static final String ITEM_ENTITY_NAME = "itemEntityName";
    public static final String ITEM_ID = "itemId";
    public static final String ITEM_REVISION = "itemRevision";
    public static final String OPERATION = "operation";
    public static final String PARENT_ID = "parentId";
    public static final String PATH = "path";
    public static final String PROFILE_NAME = "profileName";
    public static final String REF_NO = "refNo";
    public static final String REF_VALUE = "refValue";
    public static final String REVISION = "revision";
    public static final String SOURCE_ENTITY_NAME = "sourceEntityName";
    public static final String STATUS = "status";
    public static final String TYPE = "type";
    public static final String UPDATE_USER = "updateUser";
    public static final String UPDATED_ON = "updatedOn";
    public static final String VALUE_AFTER = "valueAfter";
    public static final String VALUE_BEFORE = "valueBefore";
    public static final String VERSION = "version";
    /**
     * This value equals the entity name with a lowercase first letter, and String.equals does not
     * treat them as equal.
     */
    public static final String MODULE_ID = "dataInheritanceProfile";

    /**
     * Inherits all EntityConstants.EditingStatus constants and adds none.
     */
    public interface EditingStatus extends EntityConstants.EditingStatus{
    }

    public interface DocStatus extends EntityConstants.DocStatus{
    }

    /**
     * Empty, with no parent, so it offers no constants.
     */
    public interface WorkflowStatus {

    }
}
