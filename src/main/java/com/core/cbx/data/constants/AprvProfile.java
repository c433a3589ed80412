/*
 * Holds the string constants for an approval profile and its two child entity names: three entity
 * names, a block of property keys, a module id and three nested status interfaces. Every value is
 * a compile-time constant, so other code can use these names instead of repeating literal strings.
 * Custom fields come in numbered series (codelist, date, decimal, hierarchy, memo, number and text
 * slots). Several keys come in fixed groups: a base key plus a Name, FullLineage, Profiles or
 * ProfilesValue companion. The nested DocStatus and EditingStatus interfaces add nothing to what
 * they inherit, while WorkflowStatus defines its own three values.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * All fields here are implicitly public static final. Many names, such as ID and STATUS, are also
 * declared in AprvTempl, so a class that implements both interfaces must qualify them
 * (AprvProfile.ID), or an unqualified use will not compile as ambiguous.
 */
public interface AprvProfile {
	// Entity name
    String ENTITY_NAME_APRV_PROFILE = "AprvProfile";
    /**
     * Entity names are capitalised and separate from the property keys below; the entity name
     * AprvStage and the property key stages are different strings.
     */
    String ENTITY_NAME_APRV_STAGE = "AprvStage";
    String ENTITY_NAME_APRV_STAGE_APPROVER = "AprvStageApprover";
    
    // Properties
    String APPROVAL_COMMENT = "approvalComment";
    /**
     * The property keys appear in ASCII order of their string values, where uppercase sorts before
     * lowercase and digits before letters; inserting a new key at its sorted place keeps that
     * order intact.
     */
    String APPROVAL_DATE = "approvalDate";
    String APPROVERS = "approvers";
    /**
     * The value here spells Templ while the next key spells Tmpl; they are two distinct strings,
     * so keep each exactly as written.
     */
    String APRV_TEMPL_STAGE_ID = "aprvTemplStageId";
    String APRV_TMPL_ID = "aprvTmplId";
    String APRV_TYPE_ID = "aprvTypeId";
    String ASSIGNEE_GROUP_ID = "assigneeGroupId";
    String ASSIGNEE_GROUP_TYPE = "assigneeGroupType";
    String ASSIGNEE_ID = "assigneeId";
    String ASSIGNEE_TYPE = "assigneeType";
    String CREATE_USER = "createUser";
    /**
     * Pairs with CREATE_USER above, and UPDATE_USER_NAME pairs with UPDATE_USER in the same way: a
     * base key and a Name key.
     */
    String CREATE_USER_NAME = "createUserName";
    String CREATED_ON = "createdOn";
    String CURRENT_STAGE = "currentStage";
    /**
     * Twenty codelist slots, each a base key with a matching Name key. Because the values sort as
     * text, custCodelist10 through custCodelist19Name come between custCodelist1 and
     * custCodelist1Name.
     */
    String CUST_CODELIST1 = "custCodelist1";
    String CUST_CODELIST10 = "custCodelist10";
    String CUST_CODELIST10_NAME = "custCodelist10Name";
    String CUST_CODELIST11 = "custCodelist11";
    String CUST_CODELIST11_NAME = "custCodelist11Name";
    String CUST_CODELIST12 = "custCodelist12";
    String CUST_CODELIST12_NAME = "custCodelist12Name";
    String CUST_CODELIST13 = "custCodelist13";
    String CUST_CODELIST13_NAME = "custCodelist13Name";
    String CUST_CODELIST14 = "custCodelist14";
    String CUST_CODELIST14_NAME = "custCodelist14Name";
    String CUST_CODELIST15 = "custCodelist15";
    String CUST_CODELIST15_NAME = "custCodelist15Name";
    String CUST_CODELIST16 = "custCodelist16";
    String CUST_CODELIST16_NAME = "custCodelist16Name";
    String CUST_CODELIST17 = "custCodelist17";
    String CUST_CODELIST17_NAME = "custCodelist17Name";
    String CUST_CODELIST18 = "custCodelist18";
    String CUST_CODELIST18_NAME = "custCodelist18Name";
    String CUST_CODELIST19 = "custCodelist19";
    String CUST_CODELIST19_NAME = "custCodelist19Name";
    /**
     * Placed after custCodelist19Name because the digit 9 sorts before the letter N in
     * "custCodelist19Name" versus "custCodelist1Name".
     */
    String CUST_CODELIST1_NAME = "custCodelist1Name";
    String CUST_CODELIST2 = "custCodelist2";
    String CUST_CODELIST20 = "custCodelist20";
    String CUST_CODELIST20_NAME = "custCodelist20Name";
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
    String CUST_CODELIST8 = "custCodelist8";
    String CUST_CODELIST8_NAME = "custCodelist8Name";
    String CUST_CODELIST9 = "custCodelist9";
    String CUST_CODELIST9_NAME = "custCodelist9Name";
    /**
     * Ten date slots; custDate10 sorts right after custDate1, so the series reads 1, 10, 2, 3 and
     * so on.
     */
    String CUST_DATE1 = "custDate1";
    String CUST_DATE10 = "custDate10";
    String CUST_DATE2 = "custDate2";
    String CUST_DATE3 = "custDate3";
    String CUST_DATE4 = "custDate4";
    String CUST_DATE5 = "custDate5";
    String CUST_DATE6 = "custDate6";
    String CUST_DATE7 = "custDate7";
    String CUST_DATE8 = "custDate8";
    String CUST_DATE9 = "custDate9";
    /**
     * Forty decimal slots, listed in text order of their values, e.g. custDecimal4 is followed by
     * custDecimal40 and then custDecimal5.
     */
    String CUST_DECIMAL1 = "custDecimal1";
    String CUST_DECIMAL10 = "custDecimal10";
    String CUST_DECIMAL11 = "custDecimal11";
    String CUST_DECIMAL12 = "custDecimal12";
    String CUST_DECIMAL13 = "custDecimal13";
    String CUST_DECIMAL14 = "custDecimal14";
    String CUST_DECIMAL15 = "custDecimal15";
    String CUST_DECIMAL16 = "custDecimal16";
    String CUST_DECIMAL17 = "custDecimal17";
    String CUST_DECIMAL18 = "custDecimal18";
    String CUST_DECIMAL19 = "custDecimal19";
    String CUST_DECIMAL2 = "custDecimal2";
    String CUST_DECIMAL20 = "custDecimal20";
    String CUST_DECIMAL21 = "custDecimal21";
    String CUST_DECIMAL22 = "custDecimal22";
    String CUST_DECIMAL23 = "custDecimal23";
    String CUST_DECIMAL24 = "custDecimal24";
    String CUST_DECIMAL25 = "custDecimal25";
    String CUST_DECIMAL26 = "custDecimal26";
    String CUST_DECIMAL27 = "custDecimal27";
    String CUST_DECIMAL28 = "custDecimal28";
    String CUST_DECIMAL29 = "custDecimal29";
    String CUST_DECIMAL3 = "custDecimal3";
    String CUST_DECIMAL30 = "custDecimal30";
    String CUST_DECIMAL31 = "custDecimal31";
    String CUST_DECIMAL32 = "custDecimal32";
    String CUST_DECIMAL33 = "custDecimal33";
    String CUST_DECIMAL34 = "custDecimal34";
    String CUST_DECIMAL35 = "custDecimal35";
    String CUST_DECIMAL36 = "custDecimal36";
    String CUST_DECIMAL37 = "custDecimal37";
    String CUST_DECIMAL38 = "custDecimal38";
    String CUST_DECIMAL39 = "custDecimal39";
    String CUST_DECIMAL4 = "custDecimal4";
    String CUST_DECIMAL40 = "custDecimal40";
    String CUST_DECIMAL5 = "custDecimal5";
    String CUST_DECIMAL6 = "custDecimal6";
    String CUST_DECIMAL7 = "custDecimal7";
    String CUST_DECIMAL8 = "custDecimal8";
    String CUST_DECIMAL9 = "custDecimal9";
    /**
     * Five hierarchy slots, each a base key followed by its FullLineage key.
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
    /**
     * Ten memo text slots, listed in the same text order as the other series.
     */
    String CUST_MEMO_TEXT1 = "custMemoText1";
    String CUST_MEMO_TEXT10 = "custMemoText10";
    String CUST_MEMO_TEXT2 = "custMemoText2";
    String CUST_MEMO_TEXT3 = "custMemoText3";
    String CUST_MEMO_TEXT4 = "custMemoText4";
    String CUST_MEMO_TEXT5 = "custMemoText5";
    String CUST_MEMO_TEXT6 = "custMemoText6";
    String CUST_MEMO_TEXT7 = "custMemoText7";
    String CUST_MEMO_TEXT8 = "custMemoText8";
    String CUST_MEMO_TEXT9 = "custMemoText9";
    /**
     * Ten number slots.
     */
    String CUST_NUMBER1 = "custNumber1";
    String CUST_NUMBER10 = "custNumber10";
    String CUST_NUMBER2 = "custNumber2";
    String CUST_NUMBER3 = "custNumber3";
    String CUST_NUMBER4 = "custNumber4";
    String CUST_NUMBER5 = "custNumber5";
    String CUST_NUMBER6 = "custNumber6";
    String CUST_NUMBER7 = "custNumber7";
    String CUST_NUMBER8 = "custNumber8";
    String CUST_NUMBER9 = "custNumber9";
    /**
     * Fifty text slots, the largest custom series here; custText50 falls between custText5 and
     * custText6 by text order.
     */
    String CUST_TEXT1 = "custText1";
    String CUST_TEXT10 = "custText10";
    String CUST_TEXT11 = "custText11";
    String CUST_TEXT12 = "custText12";
    String CUST_TEXT13 = "custText13";
    String CUST_TEXT14 = "custText14";
    String CUST_TEXT15 = "custText15";
    String CUST_TEXT16 = "custText16";
    String CUST_TEXT17 = "custText17";
    String CUST_TEXT18 = "custText18";
    String CUST_TEXT19 = "custText19";
    String CUST_TEXT2 = "custText2";
    String CUST_TEXT20 = "custText20";
    String CUST_TEXT21 = "custText21";
    String CUST_TEXT22 = "custText22";
    String CUST_TEXT23 = "custText23";
    String CUST_TEXT24 = "custText24";
    String CUST_TEXT25 = "custText25";
    String CUST_TEXT26 = "custText26";
    String CUST_TEXT27 = "custText27";
    String CUST_TEXT28 = "custText28";
    String CUST_TEXT29 = "custText29";
    String CUST_TEXT3 = "custText3";
    String CUST_TEXT30 = "custText30";
    String CUST_TEXT31 = "custText31";
    String CUST_TEXT32 = "custText32";
    String CUST_TEXT33 = "custText33";
    String CUST_TEXT34 = "custText34";
    String CUST_TEXT35 = "custText35";
    String CUST_TEXT36 = "custText36";
    String CUST_TEXT37 = "custText37";
    String CUST_TEXT38 = "custText38";
    String CUST_TEXT39 = "custText39";
    String CUST_TEXT4 = "custText4";
    String CUST_TEXT40 = "custText40";
    String CUST_TEXT41 = "custText41";
    String CUST_TEXT42 = "custText42";
    String CUST_TEXT43 = "custText43";
    String CUST_TEXT44 = "custText44";
    String CUST_TEXT45 = "custText45";
    String CUST_TEXT46 = "custText46";
    String CUST_TEXT47 = "custText47";
    String CUST_TEXT48 = "custText48";
    String CUST_TEXT49 = "custText49";
    String CUST_TEXT5 = "custText5";
    String CUST_TEXT50 = "custText50";
    String CUST_TEXT6 = "custText6";
    String CUST_TEXT7 = "custText7";
    String CUST_TEXT8 = "custText8";
    String CUST_TEXT9 = "custText9";
    String DESCRIPTION = "description";
    String DOC_ENTITY_NAME = "docEntityName";
    String DOC_ID = "docId";
    String DOC_REF_NO = "docRefNo";
    String DOC_REMARKS = "docRemarks";
    String DOC_STATUS = "docStatus";
    String DOC_VERSION = "docVersion";
    String DOMAIN_ID = "domainId";
    String EDITING_STATUS = "editingStatus";
    String ENTITY_VERSION = "entityVersion";
    String HUB_DOMAIN_ID = "hubDomainId";
    String ID = "id";
    String INTEGRATION_NOTE = "integrationNote";
    String INTEGRATION_SOURCE = "integrationSource";
    String INTEGRATION_STATUS = "integrationStatus";
    String INTERNAL_SEQ_NO = "internalSeqNo";
    /**
     * Approved and rejected each have a base key and a Class key, listed in the order approved,
     * approvedClass, rejected, rejectedClass.
     */
    String INVOKE_APPROVED = "invokeApproved";
    String INVOKE_APPROVED_CLASS = "invokeApprovedClass";
    String INVOKE_REJECTED = "invokeRejected";
    String INVOKE_REJECTED_CLASS = "invokeRejectedClass";
    String IS_FOR_REFERENCE = "isForReference";
    String LAST_STAGE = "lastStage";
    String MANDATORY = "mandatory";
    String MIN_APPROVED = "minApproved";
    String MODULE = "module";
    String NAME = "name";
    /**
     * Five notify events follow: profile approved, profile rejected, stage approved, stage
     * available and stage rejected. Each has three keys: the base key, a Profiles key and a
     * ProfilesValue key.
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
    String PARENT_ID = "parentId";
    /**
     * Only this interface has a plain rejectReason key; the reject reason code, return stage
     * sequence and return-to keys that follow are also declared in AprvTempl with the same
     * strings.
     */
    String REJECT_REASON = "rejectReason";
    String REJECT_REASON_CODE = "rejectReasonCode";
    String REJECT_RETURN_STAGE_SEQ = "rejectReturnStageSeq";
    String REJECT_RETURN_TO = "rejectReturnTo";
    String REVISION = "revision";
    String SEQ = "seq";
    String STAGES = "stages";
    String STATUS = "status";
    String UPDATE_USER = "updateUser";
    String UPDATE_USER_NAME = "updateUserName";
    String UPDATED_ON = "updatedOn";
    String USER_ID = "userId";
    String VERSION = "version";
    
    // Common
    String MODULE_ID = "aprvProfile";
    
    /**
     * The empty body means AprvProfile.DocStatus exposes exactly the constants inherited from
     * EntityConstants.DocStatus; a field declared here with an inherited name would hide the
     * inherited one for every caller using this path.
     */
    public interface DocStatus extends EntityConstants.DocStatus {}

    /**
     * Works like DocStatus above: it adds nothing and only re-exposes
     * EntityConstants.EditingStatus under this interface's name.
     */
    public interface EditingStatus extends EntityConstants.EditingStatus {}
    
    /**
     * Unlike the two status interfaces above, this one extends nothing and declares its own three
     * lowercase values.
     */
    public interface WorkflowStatus {
    	String APPROVED = "approved";
    	String REJECTED = "rejected";
    	String PENDING = "pending";
    }
}
