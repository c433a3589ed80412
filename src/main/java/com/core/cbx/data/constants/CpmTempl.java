/*
 * Declares string constants for the CpmTempl module: four PascalCase entity names, a long run of
 * camelCase key strings, and a module id, plus nested interfaces for status values. There are no
 * methods or state; callers read a value by its constant name instead of repeating the literal.
 * Each value is a compile-time constant, so Java copies its text into every class that uses it,
 * and those classes must be recompiled after a value changes. Sibling interfaces declare the same
 * text again (createUser, for example), so editing it here leaves them unchanged.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface CpmTempl {

    /**
     * Entity names start with a capital letter, unlike the key strings below. The three derived
     * names append History, MatchRule and Task to CpmTempl.
     */
    public static final String ENTITY_NAME_CPM_TEMPL = "CpmTempl";
    public static final String ENTITY_NAME_CPM_TEMPL_HISTORY = "CpmTemplHistory";
    public static final String ENTITY_NAME_CPM_TEMPL_MATCH_RULE = "CpmTemplMatchRule";
    public static final String ENTITY_NAME_CPM_TEMPL_TASK = "CpmTemplTask";
    /**
     * Key constants follow alphabetical order of their names. The order means nothing at runtime,
     * so a new key can go in its sorted place.
     */
    public static final String ANCHOR_DATE_FIELD_ID = "anchorDateFieldId";
    public static final String APPLY_LEVEL = "applyLevel";
    public static final String APPLY_MODULE = "applyModule";
    /**
     * Several keys pair a base text with a suffixed one, such as assignees and assigneesValue, or
     * createUser and createUserName. Each member is its own distinct string.
     */
    public static final String ASSIGNEES = "assignees";
    public static final String ASSIGNEES_VALUE = "assigneesValue";
    public static final String CONDITION_ID = "conditionId";
    public static final String CONDITION_NO = "conditionNo";
    public static final String CPM_TEMPL_MATCH_RULES = "cpmTemplMatchRules";
    public static final String CPM_TEMPL_TASKS = "cpmTemplTasks";
    public static final String CPM_TEMPL_TYPE = "cpmTemplType";
    public static final String CREATE_USER = "createUser";
    public static final String CREATE_USER_NAME = "createUserName";
    public static final String CREATED_ON = "createdOn";
    public static final String DEFAULT_STATUS = "defaultStatus";
    public static final String DEFAULT_STATUS_NAME = "defaultStatusName";
    public static final String DESCRIPTION = "description";
    public static final String DOC_REVISION = "docRevision";
    public static final String DOC_STATUS = "docStatus";
    public static final String DOC_VERSION = "docVersion";
    public static final String DOMAIN_ID = "domainId";
    public static final String DUE_NOTIFY_PROFILES = "dueNotifyProfiles";
    public static final String DUE_NOTIFY_PROFILES_VALUE = "dueNotifyProfilesValue";
    public static final String DURATION = "duration";
    public static final String EDITING_STATUS = "editingStatus";
    public static final String ENTITY_VERSION = "entityVersion";
    public static final String FIELD_ID = "fieldId";
    public static final String HUB_DOMAIN_ID = "hubDomainId";
    public static final String ID = "id";
    public static final String INTEGRATION_NOTE = "integrationNote";
    public static final String INTEGRATION_SOURCE = "integrationSource";
    public static final String INTEGRATION_STATUS = "integrationStatus";
    public static final String INTERNAL_SEQ_NO = "internalSeqNo";
    public static final String IS_DISABLED = "isDisabled";
    public static final String IS_DUE_NOTIFY = "isDueNotify";
    public static final String IS_FOR_REFERENCE = "isForReference";
    public static final String IS_LATE_NOTIFY = "isLateNotify";
    public static final String IS_LATEST = "isLatest";
    public static final String ITEM_ENTITY_NAME = "itemEntityName";
    public static final String ITEM_ID = "itemId";
    public static final String ITEM_REVISION = "itemRevision";
    public static final String LATE_NOTIFY_PROFILES = "lateNotifyProfiles";
    public static final String LATE_NOTIFY_PROFILES_VALUE = "lateNotifyProfilesValue";
    public static final String NAME = "name";
    public static final String OFFSET = "offset";
    public static final String OPERATION = "operation";
    public static final String PARENT_ID = "parentId";
    public static final String PATH = "path";
    public static final String PLAN_END = "planEnd";
    public static final String PLAN_START = "planStart";
    public static final String PRIORITY = "priority";
    public static final String REF_ENTITY = "refEntity";
    public static final String REF_FIELD_ID = "refFieldId";
    public static final String REF_NO = "refNo";
    public static final String REF_VALUE = "refValue";
    public static final String REVISION = "revision";
    public static final String SEQUENCE = "sequence";
    public static final String STATUS = "status";
    public static final String TASK_NAME = "taskName";
    public static final String TASK_TEMPL_ID = "taskTemplId";
    public static final String TASK_TYPE = "taskType";
    public static final String TRACKING_LEVEL = "trackingLevel";
    public static final String TYPE = "type";
    public static final String UPDATE_USER = "updateUser";
    public static final String UPDATE_USER_NAME = "updateUserName";
    public static final String UPDATED_ON = "updatedOn";
    public static final String VALUE_AFTER = "valueAfter";
    public static final String VALUE_BEFORE = "valueBefore";
    public static final String VERSION = "version";
    /**
     * MODULE_ID differs from ENTITY_NAME_CPM_TEMPL only in the case of its first letter, so
     * String.equals treats the two as different.
     */
    public static final String MODULE_ID = "cpmTempl";

    /**
     * Declares nothing of its own. Through interface inheritance, every constant of
     * EntityConstants.EditingStatus is reachable as CpmTempl.EditingStatus.X.
     */
    public interface EditingStatus extends EntityConstants.EditingStatus{
    }

    public interface DocStatus extends EntityConstants.DocStatus{
    }

    /**
     * Declares and inherits nothing, so it exposes no constants to callers.
     */
    public interface WorkflowStatus {

    }
}
