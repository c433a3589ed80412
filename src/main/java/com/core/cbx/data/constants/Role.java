/*
 * Declares String constants for the role module: six entity names and the field keys used across
 * them, plus nested status interfaces that reuse the shared entity status constants. The interface
 * only holds values. A class that implements both Role and another constants interface here, such
 * as System, gets a compile error on any shared unqualified name like ID, so qualify such names
 * instead.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface Role {
	public static final String MODULE_ID = "role";
	/**
	 * Entity names are PascalCase and field keys are camelCase. Keep that split when adding
	 * entries, because only the prefix and the casing tell the two kinds apart in this flat list.
	 */
	public static final String ENTITY_NAME_MEMBER_ROLE = "MemberRole";
	public static final String ENTITY_NAME_ROLE = "Role";
	public static final String ENTITY_NAME_ROLE_HISTORY = "RoleHistory";
	public static final String ENTITY_NAME_RULE_ACTION_ADMIN = "RuleActionAdmin";
	public static final String ENTITY_NAME_RULE_FIELD_DENY_ADMIN = "RuleFieldDenyAdmin";
	public static final String ENTITY_NAME_RULE_UI_ADMIN = "RuleUiAdmin";
	public static final String ACCESS_RIGHT = "accessRight";
	public static final String ACTION_ID = "actionId";
	/**
	 * ACTION_ID, CONDITION_ID and OBJECT_ID each have a paired _VALUE key with a different string,
	 * so each pair names two separate fields.
	 */
	public static final String ACTION_ID_VALUE = "actionIdValue";
	public static final String CONDITION_ID = "conditionId";
	public static final String CONDITION_ID_VALUE = "conditionIdValue";
	public static final String CREATE_USER = "createUser";
	public static final String CREATED_ON = "createdOn";
	public static final String DESCN = "descn";
	public static final String DOC_REVISION = "docRevision";
	public static final String DOC_STATUS = "docStatus";
	public static final String DOC_VERSION = "docVersion";
	public static final String DOMAIN_ID = "domainId";
	public static final String EDITING_STATUS = "editingStatus";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String EXPIRE_DATE_TIME = "expireDateTime";
	public static final String FIELD_ID = "fieldId";
	public static final String GRANTED_DENIED_VALUES = "grantedDeniedValues";
	public static final String ID = "id";
	public static final String INTERNAL_SEQ_NO = "internalSeqNo";
	public static final String IS_LATEST = "isLatest";
	public static final String ITEM_ENTITY_NAME = "itemEntityName";
	public static final String ITEM_ID = "itemId";
	public static final String ITEM_REVISION = "itemRevision";
	public static final String MEMBER_ID = "memberId";
	public static final String MEMBER_TYPE = "memberType";
	public static final String NAME = "name";
	public static final String OBJECT_ID = "objectId";
	public static final String OBJECT_ID_VALUE = "objectIdValue";
	public static final String OPERATION = "operation";
	public static final String PARENT_ID = "parentId";
	public static final String PATH = "path";
	public static final String REF_NO = "refNo";
	public static final String REF_VALUE = "refValue";
	public static final String REVISION = "revision";
	public static final String ROLE_ID = "roleId";
	public static final String RULE_ACTION = "ruleAction";
	/**
	 * Each RULE_ key has an admin counterpart whose value is the same string plus "Admins", for
	 * example ruleAction and ruleActionAdmins. These match the three RuleXxxAdmin entity names
	 * above.
	 */
	public static final String RULE_ACTION_ADMINS = "ruleActionAdmins";
	public static final String RULE_FIELD_DENY = "ruleFieldDeny";
	public static final String RULE_FIELD_DENY_ADMINS = "ruleFieldDenyAdmins";
	public static final String RULE_UI = "ruleUi";
	public static final String RULE_UI_ADMINS = "ruleUiAdmins";
	public static final String STATUS = "status";
	public static final String TYPE = "type";
	public static final String UI_FIELD_ID = "uiFieldId";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATED_ON = "updatedOn";
	public static final String VALUE_AFTER = "valueAfter";
	public static final String VALUE_BEFORE = "valueBefore";
	public static final String VERSION = "version";

	/**
	 * Inherits every constant of EntityConstants.EditingStatus and adds none. The DocStatus
	 * interface below does the same for EntityConstants.DocStatus.
	 */
	public interface EditingStatus extends EntityConstants.EditingStatus {
	}

	public interface DocStatus extends EntityConstants.DocStatus {
	}

	/**
	 * Has no members and no parent, so Role.WorkflowStatus offers nothing to reference.
	 */
	public interface WorkflowStatus {
	}
}
