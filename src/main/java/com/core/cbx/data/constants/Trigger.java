/*
 * Names the trigger module's identifier, its entity names and the string keys of its fields, so
 * code that reads or writes trigger records can refer to a key by constant instead of by literal.
 * Every member is a String constant with no behaviour. Interface fields are implicitly public,
 * static and final, so each value is a compile-time constant that the compiler copies into every
 * class using it, and a changed value only takes effect in classes recompiled against it. The
 * nested DocStatus and EditingStatus interfaces re-expose the status constants of EntityConstants
 * under this module's name.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * Trigger module field name constants.
 */
public interface Trigger {
	/**
	 * The module identifier is lower camel and differs from ENTITY_NAME_TRIGGER only in the case
	 * of its first letter; String equality is case sensitive, so "trigger" and "Trigger" never
	 * match.
	 */
	public static final String MODULE_ID = "trigger";
	// Entity Name
	public static final String ENTITY_NAME_TRIGGER = "Trigger";
	/**
	 * Entity names are PascalCase and repeat their constant's suffix, for example
	 * ENTITY_NAME_TRIGGER_ACT_RECORD holds "TriggerActRecord"; nothing in this interface checks
	 * that a spelling matches anything, so a typo here only shows up where the string is used.
	 */
	public static final String ENTITY_NAME_TRIGGER_ACTION = "TriggerAction";
	public static final String ENTITY_NAME_TRIGGER_ACTION_QUEUE_LOCK = "TriggerActionQueueLock";
	public static final String ENTITY_NAME_TRIGGER_ACT_RECORD = "TriggerActRecord";
	public static final String ENTITY_NAME_TRIGGER_HISTORY = "TriggerHistory";
	public static final String ENTITY_NAME_TRIGGER_LISTENER = "TriggerListener";
	public static final String ENTITY_NAME_TRIGGER_LISTENER_CRITERIA = "TriggerListenerCriteria";
	// Field Name
	public static final String ACTION_ID = "actionId";
	/**
	 * In this list each value is its constant name with underscores dropped and joined in lower
	 * camel case, for example ACTION_STR_LIST gives "actionStrList"; keys such as ID and STATUS
	 * hold the same strings as the equally named constants of other module interfaces but are
	 * separate fields.
	 */
	public static final String ACTION_STR_LIST = "actionStrList";
	public static final String ACTION_TYPE = "actionType";
	public static final String ACTIONS = "actions";
	public static final String ACTIVATE_BY = "activateBy";
	public static final String APRV_TMPL_ID = "aprvTmplId";
	public static final String CPM_TASK_REF_DOC_ID = "cpmTaskRefDocId";
	public static final String CPM_TASK_REF_DOC_ID_TYPE = "cpmTaskRefDocIdType";
	public static final String CPM_TASK_TEMPLATE_ID = "cpmTaskTemplateId";
	/**
	 * CPM_TEMPLATE_ID and CPM_TMPL_ID hold different strings, "cpmTemplateId" and "cpmTmplId", so
	 * they address two separate keys and one cannot stand in for the other.
	 */
	public static final String CPM_TEMPLATE_ID = "cpmTemplateId";
	public static final String CPM_TMPL_ID = "cpmTmplId";
	public static final String CREATED_ON = "createdOn";
	public static final String CREATE_USER = "createUser";
	public static final String CRITERIA_TYPE = "criteriaType";
	public static final String CRITERIAS = "criterias";
	/**
	 * The custom keys come in numbered runs: codelist, date, decimal, memo text, number and text
	 * each run from 1 to 7, while hcl runs only from 1 to 5, so there is no constant for custHcl6;
	 * a new slot needs its own constant because no code here builds these keys from a number.
	 */
	public static final String CUST_CODELIST1 = "custCodelist1";
	public static final String CUST_CODELIST2 = "custCodelist2";
	public static final String CUST_CODELIST3 = "custCodelist3";
	public static final String CUST_CODELIST4 = "custCodelist4";
	public static final String CUST_CODELIST5 = "custCodelist5";
	public static final String CUST_CODELIST6 = "custCodelist6";
	public static final String CUST_CODELIST7 = "custCodelist7";
	public static final String CUST_DATE1 = "custDate1";
	public static final String CUST_DATE2 = "custDate2";
	public static final String CUST_DATE3 = "custDate3";
	public static final String CUST_DATE4 = "custDate4";
	public static final String CUST_DATE5 = "custDate5";
	public static final String CUST_DATE6 = "custDate6";
	public static final String CUST_DATE7 = "custDate7";
	public static final String CUST_DECIMAL1 = "custDecimal1";
	public static final String CUST_DECIMAL2 = "custDecimal2";
	public static final String CUST_DECIMAL3 = "custDecimal3";
	public static final String CUST_DECIMAL4 = "custDecimal4";
	public static final String CUST_DECIMAL5 = "custDecimal5";
	public static final String CUST_DECIMAL6 = "custDecimal6";
	public static final String CUST_DECIMAL7 = "custDecimal7";
	public static final String CUST_HCL1 = "custHcl1";
	public static final String CUST_HCL2 = "custHcl2";
	public static final String CUST_HCL3 = "custHcl3";
	public static final String CUST_HCL4 = "custHcl4";
	public static final String CUST_HCL5 = "custHcl5";
	public static final String CUST_MEMO_TEXT1 = "custMemoText1";
	public static final String CUST_MEMO_TEXT2 = "custMemoText2";
	public static final String CUST_MEMO_TEXT3 = "custMemoText3";
	public static final String CUST_MEMO_TEXT4 = "custMemoText4";
	public static final String CUST_MEMO_TEXT5 = "custMemoText5";
	public static final String CUST_MEMO_TEXT6 = "custMemoText6";
	public static final String CUST_MEMO_TEXT7 = "custMemoText7";
	public static final String CUST_NUMBER1 = "custNumber1";
	public static final String CUST_NUMBER2 = "custNumber2";
	public static final String CUST_NUMBER3 = "custNumber3";
	public static final String CUST_NUMBER4 = "custNumber4";
	public static final String CUST_NUMBER5 = "custNumber5";
	public static final String CUST_NUMBER6 = "custNumber6";
	public static final String CUST_NUMBER7 = "custNumber7";
	public static final String CUST_TEXT1 = "custText1";
	public static final String CUST_TEXT2 = "custText2";
	public static final String CUST_TEXT3 = "custText3";
	public static final String CUST_TEXT4 = "custText4";
	public static final String CUST_TEXT5 = "custText5";
	public static final String CUST_TEXT6 = "custText6";
	public static final String CUST_TEXT7 = "custText7";
	public static final String CUSTOM_CLASS = "customClass";
	public static final String CUSTOM_PAYLOAD = "customPayload";
	public static final String DEFER_DAYS = "deferDays";
	public static final String DESCRIPTION = "description";
	public static final String DETAILS = "details";
	public static final String DOC = "doc";
	public static final String DOC_CONDITION = "docCondition";
	public static final String DOC_ENTITY_NAME = "docEntityName";
	public static final String DOC_ID = "docId";
	public static final String DOC_MODULE = "docModule";
	public static final String DOC_REVISION = "docRevision";
	public static final String DOC_STATUS = "docStatus";
	public static final String DOC_VERSION = "docVersion";
	public static final String DOMAIN_ID = "domainId";
	public static final String EDITING_STATUS = "editingStatus";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String EVENT_MODULE = "eventModule";
	public static final String EVENT_STR_LIST = "eventStrList";
	public static final String EVENT_TYPE = "eventType";
	public static final String FIELD_ID = "fieldId";
	public static final String FIRST_EXECUTE_ON = "firstExecuteOn";
	/**
	 * FROM_VALUE and TO_VALUE are a separate pair from VALUE_BEFORE and VALUE_AFTER further down;
	 * all four strings differ, so mixing a key from one pair with one from the other addresses two
	 * unrelated keys.
	 */
	public static final String FROM_VALUE = "fromValue";
	public static final String HUB_DOMAIN_ID = "hubDomainId";
	public static final String ID = "id";
	public static final String INTEGRATION_NOTE = "integrationNote";
	public static final String INTEGRATION_SOURCE = "integrationSource";
	public static final String INTEGRATION_STATUS = "integrationStatus";
	public static final String INTERNAL_SEQ_NO = "internalSeqNo";
	public static final String IS_FOR_REFERENCE = "isForReference";
	public static final String IS_LATEST = "isLatest";
	public static final String ITEM_ENTITY_NAME = "itemEntityName";
	public static final String ITEM_ID = "itemId";
	public static final String ITEM_REVISION = "itemRevision";
	public static final String LAST_EXECUTE_ON = "lastExecuteOn";
	public static final String LISTENERS = "listeners";
	public static final String LOCKED_BY = "lockedBy";
	public static final String NAME = "name";
	public static final String NOTIFICATION_ID = "notificationId";
	public static final String OPERATION = "operation";
	public static final String PARENT_ID = "parentId";
	public static final String PATH = "path";
	public static final String QUEUE_TOKEN = "queueToken";
	public static final String REF_NO = "refNo";
	public static final String REF_VALUE = "refValue";
	public static final String REJECT_DESCRIPTION = "rejectDescription";
	public static final String REJECT_REASON_ID = "rejectReasonId";
	public static final String REQUIRE_TYPE = "requireType";
	public static final String REVISION = "revision";
	public static final String SOURCE_GROUP_ID = "sourceGroupId";
	public static final String SOURCE_ID = "sourceId";
	public static final String STATUS = "status";
	public static final String SYS_REF_NO = "sysRefNo";
	public static final String TO_VALUE = "toValue";
	public static final String TYPE = "type";
	public static final String UPDATE_STATUS = "updateStatus";
	public static final String UPDATED_ON = "updatedOn";
	public static final String UPDATE_USER = "updateUser";
	public static final String VALUE_AFTER = "valueAfter";
	public static final String VALUE_BEFORE = "valueBefore";
	public static final String VERSION = "version";

	/**
	 * Declares no members of its own, so Trigger.DocStatus.X resolves only to constants inherited
	 * from EntityConstants.DocStatus; a constant added here would be visible only through this
	 * module's path, not through the other modules' DocStatus interfaces.
	 */
	public interface DocStatus extends EntityConstants.DocStatus{
	}

	/**
	 * Same pattern for editing status: every name reachable through it comes from
	 * EntityConstants.EditingStatus.
	 */
	public interface EditingStatus extends EntityConstants.EditingStatus {
	}

	/**
	 * Neither extends another interface nor declares constants, so Trigger.WorkflowStatus offers
	 * no names at all, unlike the two interfaces above.
	 */
	public interface WorkflowStatus {
	}

}
