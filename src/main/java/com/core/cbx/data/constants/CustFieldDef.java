/*
 * Declares string constants for the CustFieldDef module: four PascalCase entity names, camelCase
 * key strings, a module id and nested status interfaces. No methods or state are involved; code
 * refers to these names instead of retyping the literals. As compile-time constants, the values
 * are copied into each using class, so changing one requires recompiling those classes. Many
 * texts, such as docStatus or refNo, also appear in the sibling interfaces as separate
 * declarations, so changing them here does not affect those interfaces.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface CustFieldDef {

    /**
     * The three derived entity names append Attr, History and Item to CustFieldDef.
     */
    public static final String ENTITY_NAME_CUST_FIELD_DEF = "CustFieldDef";
    public static final String ENTITY_NAME_CUST_FIELD_DEF_ATTR = "CustFieldDefAttr";
    public static final String ENTITY_NAME_CUST_FIELD_DEF_HISTORY = "CustFieldDefHistory";
    public static final String ENTITY_NAME_CUST_FIELD_DEF_ITEM = "CustFieldDefItem";
    public static final String APPLY_TO_DOMAIN = "applyToDomain";
    public static final String APPLY_TO_ENTITY = "applyToEntity";
    /**
     * ATTR_KEY and ATTR_VALUE form a key/value pair of texts. FIELD_ATTRIBUTES further down is a
     * separate, plural key.
     */
    public static final String ATTR_KEY = "attrKey";
    public static final String ATTR_VALUE = "attrValue";
    public static final String CREATE_USER = "createUser";
    public static final String CREATED_ON = "createdOn";
    /**
     * Numbered series follow. Codelist, date, decimal, memo text, number and text each run from 1
     * to 7, while hcl runs from 1 to 5, for 47 keys in all. A slot number is part of the string
     * itself, so custText1 and custText7 are unrelated texts to any code that compares them.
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
    /**
     * This singular key is the lowerCamel text of the CustFieldDefItem entity name. In
     * DataListType, the matching key for items is plural (dataListTypeItems).
     */
    public static final String CUST_FIELD_DEF_ITEM = "custFieldDefItem";
    /**
     * Only five hcl slots exist here, against seven for every other series.
     */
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
    /**
     * DISPLAY_APPLY_TO_ENTITY is a distinct text from APPLY_TO_ENTITY, not an alias.
     */
    public static final String DISPLAY_APPLY_TO_ENTITY = "displayApplyToEntity";
    public static final String DISPLAY_TYPE = "displayType";
    public static final String DOC_REVISION = "docRevision";
    public static final String DOC_STATUS = "docStatus";
    public static final String DOC_VERSION = "docVersion";
    public static final String DOMAIN_ID = "domainId";
    public static final String EDITING_STATUS = "editingStatus";
    public static final String ENABLED = "enabled";
    public static final String ENTITY_VERSION = "entityVersion";
    public static final String FIELD_ATTRIBUTES = "fieldAttributes";
    public static final String FIELD_ID = "fieldId";
    public static final String FIELD_LABEL = "fieldLabel";
    public static final String FIELD_TYPE = "fieldType";
    public static final String HEADER_LABEL = "headerLabel";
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
    public static final String LINE_NO = "lineNo";
    public static final String MANDATORY = "mandatory";
    public static final String MODULE = "module";
    public static final String NAME = "name";
    public static final String OPERATION = "operation";
    public static final String PARENT_ID = "parentId";
    public static final String PATH = "path";
    public static final String REF_NO = "refNo";
    public static final String REF_VALUE = "refValue";
    public static final String REMARKS = "remarks";
    public static final String REVISION = "revision";
    public static final String STATUS = "status";
    /**
     * SYS_REF_NO and REF_NO are two different strings. Using one where the other is meant would
     * name a different key.
     */
    public static final String SYS_REF_NO = "sysRefNo";
    public static final String TAB_ID = "tabId";
    /**
     * TAB_OR_TABLE sits beside the separate TAB_ID and TABLE_ID keys; all three are independent
     * texts.
     */
    public static final String TAB_OR_TABLE = "tabOrTable";
    public static final String TABLE_ID = "tableId";
    public static final String TYPE = "type";
    public static final String UPDATE_USER = "updateUser";
    public static final String UPDATED_ON = "updatedOn";
    public static final String VALUE_AFTER = "valueAfter";
    public static final String VALUE_BEFORE = "valueBefore";
    public static final String VERSION = "version";
    /**
     * MODULE_ID matches the entity name except for a lowercase first letter, so a case-sensitive
     * comparison between them fails.
     */
    public static final String MODULE_ID = "custFieldDef";

    /**
     * Adds no members; it reaches every constant of EntityConstants.EditingStatus through
     * inheritance under the CustFieldDef name.
     */
    public interface EditingStatus extends EntityConstants.EditingStatus{
    }

    /**
     * Likewise, it inherits the constants of EntityConstants.DocStatus unchanged.
     */
    public interface DocStatus extends EntityConstants.DocStatus{
    }

    /**
     * Neither declares nor inherits any constant.
     */
    public interface WorkflowStatus {

    }
}
