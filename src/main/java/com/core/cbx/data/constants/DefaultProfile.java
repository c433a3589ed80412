/*
 * String constants name the DefaultProfile entity, three related entity names (Field, History,
 * Template) and the keys for their fields, so callers share one spelling instead of literals. Each
 * field key's value is its constant name in camelCase: for example, CUST_MEMO_TEXT3 gives
 * "custMemoText3". EditingStatus and DocStatus add nothing and only re-expose constants from
 * EntityConstants, while WorkflowStatus is empty.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface DefaultProfile {
    /**
     * The four ENTITY_NAME values are PascalCase, unlike the camelCase field keys below, so a new
     * entity name should keep that split.
     */
    String ENTITY_NAME_DEFAULT_PROFILE = "DefaultProfile";
    String ENTITY_NAME_DEFAULT_PROFILE_FIELD = "DefaultProfileField";
    String ENTITY_NAME_DEFAULT_PROFILE_HISTORY = "DefaultProfileHistory";
    String ENTITY_NAME_DEFAULT_PROFILE_TEMPLATE = "DefaultProfileTemplate";
    String CONDITION = "condition";
    String CREATE_USER = "createUser";
    String CREATED_ON = "createdOn";
    /**
     * The cust-prefixed keys come in numbered runs: seven each for codelist, date, decimal, memo
     * text, number and text, and five for hcl (custHcl1 to custHcl5). The number is part of the
     * key string, so custText8 would be a new, distinct key.
     */
    String CUST_CODELIST1 = "custCodelist1";
    String CUST_CODELIST2 = "custCodelist2";
    String CUST_CODELIST3 = "custCodelist3";
    String CUST_CODELIST4 = "custCodelist4";
    String CUST_CODELIST5 = "custCodelist5";
    String CUST_CODELIST6 = "custCodelist6";
    String CUST_CODELIST7 = "custCodelist7";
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
    String CUST_HCL1 = "custHcl1";
    String CUST_HCL2 = "custHcl2";
    String CUST_HCL3 = "custHcl3";
    String CUST_HCL4 = "custHcl4";
    String CUST_HCL5 = "custHcl5";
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
    String DEFAULT_VALUE = "defaultValue";
    String DOC_REVISION = "docRevision";
    String DOC_STATUS = "docStatus";
    String DOC_VERSION = "docVersion";
    String DOMAIN_ID = "domainId";
    String EDITING_STATUS = "editingStatus";
    String ENTITY_VERSION = "entityVersion";
    String FIELD_ID = "fieldId";
    String FIELDS = "fields";
    String HUB_DOMAIN_ID = "hubDomainId";
    String ID = "id";
    String INTEGRATION_NOTE = "integrationNote";
    String INTEGRATION_SOURCE = "integrationSource";
    String INTEGRATION_STATUS = "integrationStatus";
    String INTERNAL_SEQ_NO = "internalSeqNo";
    String IS_FOR_REFERENCE = "isForReference";
    String IS_LATEST = "isLatest";
    String ITEM_ENTITY_NAME = "itemEntityName";
    String ITEM_ID = "itemId";
    String ITEM_REVISION = "itemRevision";
    String MASTER_SEQ_NO = "masterSeqNo";
    String OPERATION = "operation";
    String OVERRIDE_TEMPLATE = "overrideTemplate";
    String PARENT_ID = "parentId";
    String PATH = "path";
    String PROFILE_ID = "profileId";
    String REF_ENTITY_NAME = "refEntityName";
    String REF_NO = "refNo";
    String REF_VALUE = "refValue";
    String REVISION = "revision";
    String SECTION_ID = "sectionId";
    String SEQ_NO = "seqNo";
    String STATUS = "status";
    String SYS_REF_NO = "sysRefNo";
    /**
     * TEMP_TEMPLATE_ID and TEMP_TEMPLATE_ID_ENTITY differ only by the Entity suffix, so they are
     * distinct strings and neither can stand in for the other.
     */
    String TEMP_TEMPLATE_ID = "tempTemplateId";
    String TEMP_TEMPLATE_ID_ENTITY = "tempTemplateIdEntity";
    String TEMPLATE_ID = "templateId";
    String TEMPLATE_TYPE = "templateType";
    String TEMPLATES = "templates";
    String TYPE = "type";
    String UPDATE_USER = "updateUser";
    String UPDATED_ON = "updatedOn";
    String VALUE_AFTER = "valueAfter";
    String VALUE_BEFORE = "valueBefore";
    String VALUE_TYPE = "valueType";
    String VERSION = "version";

    /**
     * MODULE_ID is the entity name with a lower-case first letter ("DefaultProfile" becomes
     * "defaultProfile"), not one of the field keys.
     */
    String MODULE_ID = "defaultProfile";

    /**
     * Declares no members of its own, so each constant reached through
     * DefaultProfile.EditingStatus comes from EntityConstants.EditingStatus. A constant added here
     * with an inherited name would hide the inherited one for callers using this type.
     */
    interface EditingStatus extends EntityConstants.EditingStatus {
    }

    /**
     * Same pattern as EditingStatus: an empty extension whose constants are those of
     * EntityConstants.DocStatus.
     */
    interface DocStatus extends EntityConstants.DocStatus {
    }

    /**
     * Empty, so DefaultProfile.WorkflowStatus offers no values; it keeps the same nested layout as
     * the other constants interfaces.
     */
    interface WorkflowStatus {
    }
}
