package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * AccessObject entity.
 * 
 */
public interface AccessObject
{
    /*
     * Entity Names:
     * - ENTITY_NAME_<entity name in Java format, break using underscore>
     * - ENTITY_TYPE_<db column name of type, Java format> (if the entity does
     * not have a type definition, please ignore this block)
     */
    /** ACCESS_OBJECT entity name. */
    public static final String ENTITY_NAME_ACCESS_OBJECT = "AccessObject";
    /** ACCESS_OBJECT_ACTION entity name. */
    public static final String ENTITY_NAME_ACCESS_OBJECT_ACTION = "AccessObjectAction";
    /** ACCESS_OBJECT_CONDITION entity name. */
    public static final String ENTITY_NAME_ACCESS_OBJECT_CONDITION = "AccessObjectCondition";
    /** ACCESS_OBJECT_HISTORY entity name. */
    public static final String ENTITY_NAME_ACCESS_OBJECT_HISTORY = "AccessObjectHistory";
    /** MEMBER_RULE_DATA entity name. */
    public static final String ENTITY_NAME_MEMBER_RULE_DATA = "MemberRuleData";
    /** RULE_ACTION entity name. */
    public static final String ENTITY_NAME_RULE_ACTION = "RuleAction";
    /** RULE_DATA_TMPL entity name. */
    public static final String ENTITY_NAME_RULE_DATA_TMPL = "RuleDataTmpl";
    /** RULE_FIELD_DENY entity name. */
    public static final String ENTITY_NAME_RULE_FIELD_DENY = "RuleFieldDeny";
    /** RULE_UI entity name. */
    public static final String ENTITY_NAME_RULE_UI = "RuleUi";
    /*
     * Field Names:
     * all the field which is defined in entity schema file, as
     * <field name in Java format>
     * Field Names of Entity ACCESS_OBJECT.
     */
    /** access_object_id db column Java name. */
    public static final String ACCESS_OBJECT_ID = "accessObjectId";
    /** access_right db column Java name. */
    public static final String ACCESS_RIGHT = "accessRight";
    /** action_id db column Java name. */
    public static final String ACTION_ID = "actionId";
    /** actions db column Java name. */
    public static final String ACTIONS = "actions";
    /** condition_id db column Java name. */
    public static final String CONDITION_ID = "conditionId";
    /** condition_ids db column Java name. */
    public static final String CONDITION_IDS = "conditionIds";
    /** condition_ids_value db column Java name. */
    public static final String CONDITION_IDS_VALUE = "conditionIdsValue";
    /** conditions db column Java name. */
    public static final String CONDITIONS = "conditions";
    /** create_user db column Java name. */
    public static final String CREATE_USER = "createUser";
    /** created_on db column Java name. */
    public static final String CREATED_ON = "createdOn";
    /** deletable_members db column Java name. */
    public static final String DELETABLE_MEMBERS = "deletableMembers";
    /** deletable_members_value db column Java name. */
    public static final String DELETABLE_MEMBERS_VALUE = "deletableMembersValue";
    /** denied_members db column Java name. */
    public static final String DENIED_MEMBERS = "deniedMembers";
    /** denied_members_value db column Java name. */
    public static final String DENIED_MEMBERS_VALUE = "deniedMembersValue";
    /** descn db column Java name. */
    public static final String DESCN = "descn";
    /** doc_revision db column Java name. */
    public static final String DOC_REVISION = "docRevision";
    /** doc_status db column Java name. */
    public static final String DOC_STATUS = "docStatus";
    /** doc_version db column Java name. */
    public static final String DOC_VERSION = "docVersion";
    /** domain_id db column Java name. */
    public static final String DOMAIN_ID = "domainId";
    /** editable_members db column Java name. */
    public static final String EDITABLE_MEMBERS = "editableMembers";
    /** editable_members_value db column Java name. */
    public static final String EDITABLE_MEMBERS_VALUE = "editableMembersValue";
    /** editing_status db column Java name. */
    public static final String EDITING_STATUS = "editingStatus";
    /** entity_version db column Java name. */
    public static final String ENTITY_VERSION = "entityVersion";
    /** expire_date_time db column Java name. */
    public static final String EXPIRE_DATE_TIME = "expireDateTime";
    /** field_id db column Java name. */
    public static final String FIELD_ID = "fieldId";
    /** id db column Java name. */
    public static final String ID = "id";
    /** internal_seq_no db column Java name. */
    public static final String INTERNAL_SEQ_NO = "internalSeqNo";
    /** is_latest db column Java name. */
    public static final String IS_LATEST = "isLatest";
    /** item_entity_name db column Java name. */
    public static final String ITEM_ENTITY_NAME = "itemEntityName";
    /** item_id db column Java name. */
    public static final String ITEM_ID = "itemId";
    /** item_revision db column Java name. */
    public static final String ITEM_REVISION = "itemRevision";
    /** member_id db column Java name. */
    public static final String MEMBER_ID = "memberId";
    /** member_type db column Java name. */
    public static final String MEMBER_TYPE = "memberType";
    /** name db column Java name. */
    public static final String NAME = "name";
    /** object_id db column Java name. */
    public static final String OBJECT_ID = "objectId";
    /** object_type db column Java name. */
    public static final String OBJECT_TYPE = "objectType";
    /** object_version db column Java name. */
    public static final String OBJECT_VERSION = "objectVersion";
    /** operation db column Java name. */
    public static final String OPERATION = "operation";
    /** parent_id db column Java name. */
    public static final String PARENT_ID = "parentId";
    /** path db column Java name. */
    public static final String PATH = "path";
    /** readable_members db column Java name. */
    public static final String READABLE_MEMBERS = "readableMembers";
    /** readable_members_value db column Java name. */
    public static final String READABLE_MEMBERS_VALUE = "readableMembersValue";
    /** ref_no db column Java name. */
    public static final String REF_NO = "refNo";
    /** ref_value db column Java name. */
    public static final String REF_VALUE = "refValue";
    /** revision db column Java name. */
    public static final String REVISION = "revision";
    /** role_id db column Java name. */
    public static final String ROLE_ID = "roleId";
    /** rule_data db column Java name. */
    public static final String RULE_DATA = "ruleData";
    /** rule_data_tmpl db column Java name. */
    public static final String RULE_DATA_TMPL = "ruleDataTmpl";
    /** rule_data_tmpl_id db column Java name. */
    public static final String RULE_DATA_TMPL_ID = "ruleDataTmplId";
    /** rule_field_deny db column Java name. */
    public static final String RULE_FIELD_DENY = "ruleFieldDeny";
    /** rule_ui db column Java name. */
    public static final String RULE_UI = "ruleUi";
    /** status db column Java name. */
    public static final String STATUS = "status";
    /** type db column Java name. */
    public static final String TYPE = "type";
    /** ui_id db column Java name. */
    public static final String UI_ID = "uiId";
    /** update_user db column Java name. */
    public static final String UPDATE_USER = "updateUser";
    /** updated_on db column Java name. */
    public static final String UPDATED_ON = "updatedOn";
    /** value_after db column Java name. */
    public static final String VALUE_AFTER = "valueAfter";
    /** value_before db column Java name. */
    public static final String VALUE_BEFORE = "valueBefore";
    /** version db column Java name. */
    public static final String VERSION = "version";
    /*
     * Module ID:
     * - MODULE_ID
     * Values of Module ID: 
     * - prefix of the entity names
     */
    /** module id. */
    public static final String MODULE_ID = "accessObject";

    /**
     * 
     * Values of Editing status.
     */
    interface EditingStatus extends EntityConstants.EditingStatus {
    }

    /** Values of Doc status. */
    interface DocStatus extends EntityConstants.DocStatus {
    }

    /** Values of Workflow status. */
    interface WorkflowStatus {
    }
}
