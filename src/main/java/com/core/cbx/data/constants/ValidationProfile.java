/*
 * Names the validation profile module's id, its four entity names and the field keys they use, as
 * String constants that are inlined into callers at compile time. Code handling profiles, rules,
 * fields and field parameters by key refers to these instead of literals. The nested status
 * interfaces add nothing of their own beyond what EntityConstants declares.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface ValidationProfile {

	public static final String MODULE_ID = "validationProfile";
	// Entity Name
	public static final String ENTITY_NAME_VALIDATION_FIELD = "ValidationField";
	/**
	 * All four entity names share the "Validation" prefix; "ValidationField" and
	 * "ValidationFieldParam" differ only by the Param suffix, so a truncated string selects the
	 * other entity.
	 */
	public static final String ENTITY_NAME_VALIDATION_FIELD_PARAM = "ValidationFieldParam";
	public static final String ENTITY_NAME_VALIDATION_PROFILE = "ValidationProfile";
	public static final String ENTITY_NAME_VALIDATION_RULE = "ValidationRule";
	// Field Name
	public static final String ACTION = "action";
	public static final String CONDITION = "condition";
	public static final String CONDITION_TYPE = "conditionType";
	public static final String CONSOLIDATE_ERROR = "consolidateError";
	public static final String CREATE_USER = "createUser";
	public static final String CREATED_ON = "createdOn";
	public static final String DOC_STATUS = "docStatus";
	public static final String DOMAIN_ID = "domainId";
	public static final String EDITING_STATUS = "editingStatus";
	public static final String ENABLED = "enabled";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String FIELD_ID = "fieldId";
	public static final String FIELD_PARAMETERS = "fieldParameters";
	public static final String FIELD_PATH = "fieldPath";
	public static final String ID = "id";
	public static final String IGNORE_CUSTOM_FIELD = "ignoreCustomField";
	public static final String INTERNAL_SEQ_NO = "internalSeqNo";
	public static final String LINE_NO = "lineNo";
	public static final String MAX_ERROR = "maxError";
	/**
	 * PARAM_KEY and PARAM_VALUE hold "paramKey" and "paramValue", which are distinct from
	 * FIELD_PARAMETERS above.
	 */
	public static final String PARAM_KEY = "paramKey";
	public static final String PARAM_VALUE = "paramValue";
	public static final String PRIORITY = "priority";
	/**
	 * PROFILE_ID, VALIDATION_FIELD_ID and VALIDATION_RULE_ID are keys of their own, distinct from
	 * the plain ID key "id", so looking one up with ID reads a different key.
	 */
	public static final String PROFILE_ID = "profileId";
	public static final String PROFILE_NAME = "profileName";
	/**
	 * REF_ENTITY_VERSION ("refEntityVersion") differs from ENTITY_VERSION ("entityVersion"), and
	 * REF_ENTITY_NAME has no unprefixed counterpart in this interface.
	 */
	public static final String REF_ENTITY_NAME = "refEntityName";
	public static final String REF_ENTITY_VERSION = "refEntityVersion";
	public static final String REF_NO = "refNo";
	public static final String REVISION = "revision";
	public static final String RULE_TYPE = "ruleType";
	public static final String STATUS = "status";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATED_ON = "updatedOn";
	public static final String VALIDATION_FIELD_ID = "validationFieldId";
	/**
	 * The plural keys VALIDATION_FIELDS and VALIDATION_RULES are separate strings from the
	 * singular id keys beside them.
	 */
	public static final String VALIDATION_FIELDS = "validationFields";
	public static final String VALIDATION_RULE_ID = "validationRuleId";
	public static final String VALIDATION_RULES = "validationRules";
	public static final String VALIDATOR_CLASS_NAME = "validatorClassName";
	public static final String VERSION = "version";

	public interface DocStatus extends EntityConstants.DocStatus {
	}

	public interface EditingStatus extends EntityConstants.EditingStatus {
	}

	/**
	 * Empty and extends nothing, so no workflow status constants are reachable through it.
	 */
	public interface WorkflowStatus {
	}
}
