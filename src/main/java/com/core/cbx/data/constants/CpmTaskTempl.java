/*
 * Holds string constants naming the CpmTaskTempl entity, its field and field-attribute child
 * entities, and its history entity, together with the camelCase field keys of their records. Many
 * keys repeat strings also found in CpmTask, such as the custom slot keys and the audit keys, so
 * for example CpmTaskTempl.CUST_TEXT1 and CpmTask.CUST_TEXT1 hold equal strings. As with every
 * interface constant, each value is public, static and final, and it is copied into callers at
 * compile time.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * This interface shares many constant names with CpmTask. A class implementing both must qualify
 * shared names such as ID or CUST_TEXT1, because a simple-name reference to them does not compile.
 */
public interface CpmTaskTempl {

    // ===================== BEGIN ENTITY ===================== //
    String ENTITY_NAME_CPM_TASK_TEMPL = "CpmTaskTempl";

    String ENTITY_NAME_CPM_TASK_TEMPL_FIELD = "CpmTaskTemplField";

    String ENTITY_NAME_CPM_TASK_TEMPL_FIELD_ATTR = "CpmTaskTemplFieldAttr";

    String ENTITY_NAME_CPM_TASK_TEMPL_HISTORY = "CpmTaskTemplHistory";
    // ===================== END ENTITY ===================== //

    // ===================== BIGIN FIELD NAME ===================== //
    String ATTR_KEY = "attrKey";

    String ATTR_VALUE = "attrValue";

    String CPM_TASK_TEMPL_FIELDS = "cpmTaskTemplFields";

    String CREATE_USER = "createUser";

    String CREATED_ON = "createdOn";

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

    /**
     * The custom date, number, text, decimal and memo-text slots here have only base keys. The
     * per-slot Enabled, Label, LineNo and Mandatory keys that CpmTask declares have no counterpart
     * in this interface.
     */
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

    String DOC_REVISION = "docRevision";

    String DOC_STATUS = "docStatus";

    String DOC_VERSION = "docVersion";

    String DOMAIN_ID = "domainId";

    String EDITING_STATUS = "editingStatus";

    /**
     * ENABLED and MANDATORY are single, unnumbered keys, unlike the numbered per-slot forms in
     * CpmTask such as custDate1Enabled. The shown code does not map one form to the other.
     */
    String ENABLED = "enabled";

    String ENTITY_VERSION = "entityVersion";

    String FIELD_ATTRIBUTES = "fieldAttributes";

    String FIELD_ID = "fieldId";

    String FIELD_LABEL = "fieldLabel";

    String FIELD_TYPE = "fieldType";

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

    String LINE_NO = "lineNo";

    String MANDATORY = "mandatory";

    String OPERATION = "operation";

    String PARENT_ID = "parentId";

    String PATH = "path";

    /**
     * The refNo key is shared with CpmTaskFtl but is absent from CpmTask.
     */
    String REF_NO = "refNo";

    String REF_VALUE = "refValue";

    String REVISION = "revision";

    String STATUS = "status";

    String TASK_ID = "taskId";

    String TASK_NAME = "taskName";

    String TASK_TYPE = "taskType";

    /**
     * taskTypeName follows the Name-suffix pattern of the codelist keys. CpmTask declares taskType
     * but has no taskTypeName key.
     */
    String TASK_TYPE_NAME = "taskTypeName";

    String TYPE = "type";

    String UPDATE_USER = "updateUser";

    String UPDATED_ON = "updatedOn";

    String VALUE_AFTER = "valueAfter";

    String VALUE_BEFORE = "valueBefore";

    String VERSION = "version";

    /**
     * The module id is cpmTaskTempl, which differs from ENTITY_NAME_CPM_TASK_TEMPL only in the
     * case of its first letter.
     */
    String MODULE_ID = "cpmTaskTempl";

    // ================= END FIELD NAME ================= //

    interface WorkflowStatus {
    }

    /**
     * This interface declares nothing itself, so each member reached through it, or through
     * DocStatus below, is inherited from the matching EntityConstants interface.
     */
    interface EditingStatus extends EntityConstants.EditingStatus {
    }

    interface DocStatus extends EntityConstants.DocStatus {
    }
}
