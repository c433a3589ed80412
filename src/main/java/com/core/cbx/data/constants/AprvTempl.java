/*
 * Holds the string constants for an approval template: four entity names, a block of property
 * keys, a module id and three nested status interfaces. It shares most property keys with
 * AprvProfile, and every shared key except MODULE_ID carries an identical string. The template
 * keeps seven slots in each custom series instead of the larger series in AprvProfile. It also
 * adds keys for match rules, history rows and assignee groups.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * As in AprvProfile, fields are implicitly public static final, and names declared in both
 * interfaces need qualifying in any class that implements both.
 */
public interface AprvTempl {
	// Entity name
    String ENTITY_NAME_APRV_TEMPL = "AprvTempl";
    /**
     * Four entity names: the template, its history, its match rules and its stages.
     */
    String ENTITY_NAME_APRV_TEMPL_HISTORY = "AprvTemplHistory";
    String ENTITY_NAME_APRV_TEMPL_MATCH_RULE = "AprvTemplMatchRule";
    String ENTITY_NAME_APRV_TEMPL_STAGE = "AprvTemplStage";
    
    // Properties
    String APPLY_MODULE = "applyModule";
    /**
     * Keys are in ASCII order of value, so aprvTypeId precedes aprvsRequired because uppercase T
     * sorts before lowercase s.
     */
    String APRV_TYPE_ID = "aprvTypeId";
    String APRVS_REQUIRED = "aprvsRequired";
    /**
     * Like the other Name keys, it pairs with the base key on the line above.
     */
    String APRVS_REQUIRED_NAME = "aprvsRequiredName";
    String ASSIGNEE_GROUPS = "assigneeGroups";
    /**
     * Pairs a base key with a Value key, the same shape as the ProfilesValue keys further down.
     */
    String ASSIGNEE_GROUPS_VALUE = "assigneeGroupsValue";
    String CONDITION = "condition";
    String CREATE_USER = "createUser";
    String CREATED_ON = "createdOn";
    /**
     * Seven slots per custom series, codelists each with a Name key; with no two-digit slots,
     * these series read in plain numeric order.
     */
    String CUST_CODELIST1 = "custCodelist1";
    String CUST_CODELIST1_NAME = "custCodelist1Name";
    String CUST_CODELIST2 = "custCodelist2";
    String CUST_CODELIST2_NAME = "custCodelist2Name";
    String CUST_CODELIST3 = "custCodelist3";
    String CUST_CODELIST3_NAME = "custCodelist3Name";
    String CUST_CODELIST4 = "custCodelist4";
    String CUST_CODELIST4_NAME = "custCodelist4Name";
    String CUST_CODELIST5 = "custCodelist5";
    String CUST_CODELIST5_NAME = "custCodelist5Name";
    String CUST_CODELIST6 = "custCodelist6";
    String CUST_CODELIST6_NAME = "custCodelist6Name";
    String CUST_CODELIST7 = "custCodelist7";
    String CUST_CODELIST7_NAME = "custCodelist7Name";
    String CUST_DATE1 = "custDate1";
    String CUST_DATE2 = "custDate2";
    String CUST_DATE3 = "custDate3";
    String CUST_DATE4 = "custDate4";
    String CUST_DATE5 = "custDate5";
    String CUST_DATE6 = "custDate6";
    String CUST_DATE7 = "custDate7";
    String CUST_DECIMAL1 = "custDecimal1";
    String CUST_DECIMAL2 = "custDecimal2";
    String CUST_DECIMAL3 = "custDecimal3";
    String CUST_DECIMAL4 = "custDecimal4";
    String CUST_DECIMAL5 = "custDecimal5";
    String CUST_DECIMAL6 = "custDecimal6";
    String CUST_DECIMAL7 = "custDecimal7";
    /**
     * Five hierarchy slots, each with its FullLineage key, matching the count in AprvProfile.
     */
    String CUST_HCL1 = "custHcl1";
    String CUST_HCL1_FULL_LINEAGE = "custHcl1FullLineage";
    String CUST_HCL2 = "custHcl2";
    String CUST_HCL2_FULL_LINEAGE = "custHcl2FullLineage";
    String CUST_HCL3 = "custHcl3";
    String CUST_HCL3_FULL_LINEAGE = "custHcl3FullLineage";
    String CUST_HCL4 = "custHcl4";
    String CUST_HCL4_FULL_LINEAGE = "custHcl4FullLineage";
    String CUST_HCL5 = "custHcl5";
    String CUST_HCL5_FULL_LINEAGE = "custHcl5FullLineage";
    String CUST_MEMO_TEXT1 = "custMemoText1";
    String CUST_MEMO_TEXT2 = "custMemoText2";
    String CUST_MEMO_TEXT3 = "custMemoText3";
    String CUST_MEMO_TEXT4 = "custMemoText4";
    String CUST_MEMO_TEXT5 = "custMemoText5";
    String CUST_MEMO_TEXT6 = "custMemoText6";
    String CUST_MEMO_TEXT7 = "custMemoText7";
    String CUST_NUMBER1 = "custNumber1";
    String CUST_NUMBER2 = "custNumber2";
    String CUST_NUMBER3 = "custNumber3";
    String CUST_NUMBER4 = "custNumber4";
    String CUST_NUMBER5 = "custNumber5";
    String CUST_NUMBER6 = "custNumber6";
    String CUST_NUMBER7 = "custNumber7";
    String CUST_TEXT1 = "custText1";
    String CUST_TEXT2 = "custText2";
    String CUST_TEXT3 = "custText3";
    String CUST_TEXT4 = "custText4";
    String CUST_TEXT5 = "custText5";
    String CUST_TEXT6 = "custText6";
    String CUST_TEXT7 = "custText7";
    String DESCRIPTION = "description";
    String DISABLED = "disabled";
    String DOC_REVISION = "docRevision";
    String DOC_STATUS = "docStatus";
    String DOC_VERSION = "docVersion";
    String DOMAIN_ID = "domainId";
    String EDITING_STATUS = "editingStatus";
    String ENTITY_VERSION = "entityVersion";
    String FIELD_ID = "fieldId";
    String HUB_DOMAIN_ID = "hubDomainId";
    String ID = "id";
    String INTEGRATION_NOTE = "integrationNote";
    String INTEGRATION_SOURCE = "integrationSource";
    String INTEGRATION_STATUS = "integrationStatus";
    String INTERNAL_SEQ_NO = "internalSeqNo";
    String INVOKE_APPROVED = "invokeApproved";
    String INVOKE_APPROVED_CLASS = "invokeApprovedClass";
    String INVOKE_REJECTED = "invokeRejected";
    String INVOKE_REJECTED_CLASS = "invokeRejectedClass";
    String IS_FOR_REFERENCE = "isForReference";
    String IS_LATEST = "isLatest";
    String ITEM_ENTITY_NAME = "itemEntityName";
    String ITEM_ID = "itemId";
    String ITEM_REVISION = "itemRevision";
    String MANDATORY = "mandatory";
    String MATCH_RULES = "matchRules";
    String MIN_APPROVED = "minApproved";
    String NAME = "name";
    /**
     * The same five notify events and three-key groups as in AprvProfile, with identical strings.
     */
    String NOTIFY_PROFILE_APPROVED = "notifyProfileApproved";
    String NOTIFY_PROFILE_APPROVED_PROFILES = "notifyProfileApprovedProfiles";
    String NOTIFY_PROFILE_APPROVED_PROFILES_VALUE = "notifyProfileApprovedProfilesValue";
    String NOTIFY_PROFILE_REJECTED = "notifyProfileRejected";
    String NOTIFY_PROFILE_REJECTED_PROFILES = "notifyProfileRejectedProfiles";
    String NOTIFY_PROFILE_REJECTED_PROFILES_VALUE = "notifyProfileRejectedProfilesValue";
    String NOTIFY_STAGE_APPROVED = "notifyStageApproved";
    String NOTIFY_STAGE_APPROVED_PROFILES = "notifyStageApprovedProfiles";
    String NOTIFY_STAGE_APPROVED_PROFILES_VALUE = "notifyStageApprovedProfilesValue";
    String NOTIFY_STAGE_AVAILABLE = "notifyStageAvailable";
    String NOTIFY_STAGE_AVAILABLE_PROFILES = "notifyStageAvailableProfiles";
    String NOTIFY_STAGE_AVAILABLE_PROFILES_VALUE = "notifyStageAvailableProfilesValue";
    String NOTIFY_STAGE_REJECTED = "notifyStageRejected";
    String NOTIFY_STAGE_REJECTED_PROFILES = "notifyStageRejectedProfiles";
    String NOTIFY_STAGE_REJECTED_PROFILES_VALUE = "notifyStageRejectedProfilesValue";
    String OPERATION = "operation";
    String PARENT_ID = "parentId";
    String PATH = "path";
    String PRIORITY = "priority";
    String REF_NO = "refNo";
    String REF_VALUE = "refValue";
    /**
     * Here the reject reason code and return-to keys each have a Name companion, and there is no
     * plain rejectReason key.
     */
    String REJECT_REASON_CODE = "rejectReasonCode";
    String REJECT_REASON_CODE_NAME = "rejectReasonCodeName";
    String REJECT_RETURN_STAGE_SEQ = "rejectReturnStageSeq";
    String REJECT_RETURN_TO = "rejectReturnTo";
    String REJECT_RETURN_TO_NAME = "rejectReturnToName";
    String REVISION = "revision";
    String SEQ = "seq";
    String STAGES = "stages";
    String STATUS = "status";
    String TYPE = "type";
    String UPDATE_USER = "updateUser";
    String UPDATED_ON = "updatedOn";
    String VALUE_AFTER = "valueAfter";
    String VALUE_BEFORE = "valueBefore";
    String VERSION = "version";
    
    // Common
    String MODULE_ID = "aprvTempl";
    
    /**
     * Re-exposes the constants of EntityConstants.DocStatus under AprvTempl, exactly as
     * AprvProfile.DocStatus does.
     */
    public interface DocStatus extends EntityConstants.DocStatus {}
	
	/**
	 * Re-exposes EntityConstants.EditingStatus in the same way as DocStatus above.
	 */
	public interface EditingStatus extends EntityConstants.EditingStatus {}
	
	/**
	 * Declares and inherits no members and is a separate type from AprvProfile.WorkflowStatus, so
	 * the approved, rejected and pending values are reachable only through the profile interface.
	 */
	public interface WorkflowStatus {}
}
