/*
 * Holds the string constants that name the CpmTask-related entities and the field keys of their
 * records, so callers can refer to them by constant instead of retyping the literal. Every field
 * declared in an interface is implicitly public, static and final. Because each value here is a
 * compile-time constant string, the compiler copies it into any class that reads it, so a changed
 * value reaches a caller only after that caller is recompiled. The three nested interfaces give
 * scoped access: EditingStatus and DocStatus inherit every constant of their EntityConstants
 * counterparts, and WorkflowStatus declares none.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * A class may implement this interface to use the constants by simple name. If that class also
 * implements CpmTaskTempl or CpmTaskFtl, a simple-name reference to a name they share, such as ID
 * or STATUS, is ambiguous and does not compile, so it must be qualified with the interface name.
 */
public interface CpmTask {

    // ===================== BEGIN ENTITY ===================== //
    String ENTITY_NAME_CPM_ATTACHMENT = "CpmAttachment";

    String ENTITY_NAME_CPM_IMAGE = "CpmImage";

    /**
     * Four entity names here begin with "CpmTask", so a prefix test on that string matches all of
     * them, and only an exact comparison tells them apart.
     */
    String ENTITY_NAME_CPM_TASK = "CpmTask";

    String ENTITY_NAME_CPM_TASK_ACTIVITY = "CpmTaskActivity";

    String ENTITY_NAME_CPM_TASK_ALERT = "CpmTaskAlert";

    String ENTITY_NAME_CPM_TASK_HISTORY = "CpmTaskHistory";
    // ===================== END ENTITY ===================== //

    // ===================== BIGIN FIELD NAME ===================== //
    String ACTIVITY_VER = "activityVer";

    /**
     * The plan and actual start and end keys are bare, while the DAYS_ keys further down add a
     * Date ending, e.g. actualEnd against daysAfterActualEndDate, so the two sets cannot be
     * derived from each other by string building.
     */
    String ACTUAL_END = "actualEnd";

    String ACTUAL_START = "actualStart";

    String ALERT_TYPE = "alertType";

    String ATTACH_TYPE_ID = "attachTypeId";

    /**
     * Each X and X_VALUE pair (attach type, alert tos, assignees, image type) is two separate keys
     * whose strings differ only by a trailing "Value". The shown code links the two keys by
     * nothing except that naming.
     */
    String ATTACH_TYPE_ID_VALUE = "attachTypeIdValue";

    String COLOR_CODE = "colorCode";

    String CONDITION_ID = "conditionId";

    /**
     * The field keys start in lower case and the entity names above start in upper case. So
     * cpmAttachment and CpmAttachment differ only in their first letter and do not match each
     * other in a case-sensitive comparison.
     */
    String CPM_ATTACHMENT = "cpmAttachment";

    String CPM_IMAGES = "cpmImages";

    String CPM_TASK_ACTIVITIES = "cpmTaskActivities";

    String CPM_TASK_ALERT_TOS = "cpmTaskAlertTos";

    String CPM_TASK_ALERT_TOS_VALUE = "cpmTaskAlertTosValue";

    String CPM_TASK_ALERTS = "cpmTaskAlerts";

    String CPM_TASK_ASSIGNEES = "cpmTaskAssignees";

    String CPM_TASK_ASSIGNEES_VALUE = "cpmTaskAssigneesValue";

    String CREATE_USER = "createUser";

    /**
     * Each _NAME companion key, such as createUserName, custCodelist1Name, reasonIdName,
     * statusName or updateUserName, is an independent string formed by appending "Name" to its
     * base key.
     */
    String CREATE_USER_NAME = "createUserName";

    String CREATED_BY = "createdBy";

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
     * Each custom date slot from 1 to 7 has four companion keys, formed by appending Enabled,
     * Label, LineNo and Mandatory to the base key. For example, custDate3 gives custDate3Enabled,
     * custDate3Label, custDate3LineNo and custDate3Mandatory. The text slots 1 to 7 follow the
     * same pattern.
     */
    String CUST_DATE1 = "custDate1";

    String CUST_DATE1_ENABLED = "custDate1Enabled";

    String CUST_DATE1_LABEL = "custDate1Label";

    String CUST_DATE1_LINE_NO = "custDate1LineNo";

    String CUST_DATE1_MANDATORY = "custDate1Mandatory";

    String CUST_DATE2 = "custDate2";

    String CUST_DATE2_ENABLED = "custDate2Enabled";

    String CUST_DATE2_LABEL = "custDate2Label";

    String CUST_DATE2_LINE_NO = "custDate2LineNo";

    String CUST_DATE2_MANDATORY = "custDate2Mandatory";

    String CUST_DATE3 = "custDate3";

    String CUST_DATE3_ENABLED = "custDate3Enabled";

    String CUST_DATE3_LABEL = "custDate3Label";

    String CUST_DATE3_LINE_NO = "custDate3LineNo";

    String CUST_DATE3_MANDATORY = "custDate3Mandatory";

    String CUST_DATE4 = "custDate4";

    String CUST_DATE4_ENABLED = "custDate4Enabled";

    String CUST_DATE4_LABEL = "custDate4Label";

    String CUST_DATE4_LINE_NO = "custDate4LineNo";

    String CUST_DATE4_MANDATORY = "custDate4Mandatory";

    String CUST_DATE5 = "custDate5";

    String CUST_DATE5_ENABLED = "custDate5Enabled";

    String CUST_DATE5_LABEL = "custDate5Label";

    String CUST_DATE5_LINE_NO = "custDate5LineNo";

    String CUST_DATE5_MANDATORY = "custDate5Mandatory";

    String CUST_DATE6 = "custDate6";

    String CUST_DATE6_ENABLED = "custDate6Enabled";

    String CUST_DATE6_LABEL = "custDate6Label";

    String CUST_DATE6_LINE_NO = "custDate6LineNo";

    String CUST_DATE6_MANDATORY = "custDate6Mandatory";

    String CUST_DATE7 = "custDate7";

    String CUST_DATE7_ENABLED = "custDate7Enabled";

    String CUST_DATE7_LABEL = "custDate7Label";

    String CUST_DATE7_LINE_NO = "custDate7LineNo";

    String CUST_DATE7_MANDATORY = "custDate7Mandatory";

    /**
     * The decimal and memo-text slots 1 to 7 have only their base key, with no Enabled, Label,
     * LineNo or Mandatory companions.
     */
    String CUST_DECIMAL1 = "custDecimal1";

    String CUST_DECIMAL2 = "custDecimal2";

    String CUST_DECIMAL3 = "custDecimal3";

    String CUST_DECIMAL4 = "custDecimal4";

    String CUST_DECIMAL5 = "custDecimal5";

    String CUST_DECIMAL6 = "custDecimal6";

    String CUST_DECIMAL7 = "custDecimal7";

    /**
     * Each hierarchy slot pairs its base key with a key formed by appending "FullLineage". Unlike
     * the other custom groups, which run to 7, this group stops at slot 5.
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

    /**
     * Number slots 1 to 6 carry the same four companion keys as the date and text slots.
     */
    String CUST_NUMBER1 = "custNumber1";

    String CUST_NUMBER1_ENABLED = "custNumber1Enabled";

    String CUST_NUMBER1_LABEL = "custNumber1Label";

    String CUST_NUMBER1_LINE_NO = "custNumber1LineNo";

    String CUST_NUMBER1_MANDATORY = "custNumber1Mandatory";

    String CUST_NUMBER2 = "custNumber2";

    String CUST_NUMBER2_ENABLED = "custNumber2Enabled";

    String CUST_NUMBER2_LABEL = "custNumber2Label";

    String CUST_NUMBER2_LINE_NO = "custNumber2LineNo";

    String CUST_NUMBER2_MANDATORY = "custNumber2Mandatory";

    String CUST_NUMBER3 = "custNumber3";

    String CUST_NUMBER3_ENABLED = "custNumber3Enabled";

    String CUST_NUMBER3_LABEL = "custNumber3Label";

    String CUST_NUMBER3_LINE_NO = "custNumber3LineNo";

    String CUST_NUMBER3_MANDATORY = "custNumber3Mandatory";

    String CUST_NUMBER4 = "custNumber4";

    String CUST_NUMBER4_ENABLED = "custNumber4Enabled";

    String CUST_NUMBER4_LABEL = "custNumber4Label";

    String CUST_NUMBER4_LINE_NO = "custNumber4LineNo";

    String CUST_NUMBER4_MANDATORY = "custNumber4Mandatory";

    String CUST_NUMBER5 = "custNumber5";

    String CUST_NUMBER5_ENABLED = "custNumber5Enabled";

    String CUST_NUMBER5_LABEL = "custNumber5Label";

    String CUST_NUMBER5_LINE_NO = "custNumber5LineNo";

    String CUST_NUMBER5_MANDATORY = "custNumber5Mandatory";

    String CUST_NUMBER6 = "custNumber6";

    String CUST_NUMBER6_ENABLED = "custNumber6Enabled";

    String CUST_NUMBER6_LABEL = "custNumber6Label";

    String CUST_NUMBER6_LINE_NO = "custNumber6LineNo";

    String CUST_NUMBER6_MANDATORY = "custNumber6Mandatory";

    /**
     * Unlike number slots 1 to 6, slot 7 has no Enabled, Label, LineNo or Mandatory key declared.
     */
    String CUST_NUMBER7 = "custNumber7";

    String CUST_TEXT1 = "custText1";

    String CUST_TEXT1_ENABLED = "custText1Enabled";

    String CUST_TEXT1_LABEL = "custText1Label";

    String CUST_TEXT1_LINE_NO = "custText1LineNo";

    String CUST_TEXT1_MANDATORY = "custText1Mandatory";

    String CUST_TEXT2 = "custText2";

    String CUST_TEXT2_ENABLED = "custText2Enabled";

    String CUST_TEXT2_LABEL = "custText2Label";

    String CUST_TEXT2_LINE_NO = "custText2LineNo";

    String CUST_TEXT2_MANDATORY = "custText2Mandatory";

    String CUST_TEXT3 = "custText3";

    String CUST_TEXT3_ENABLED = "custText3Enabled";

    String CUST_TEXT3_LABEL = "custText3Label";

    String CUST_TEXT3_LINE_NO = "custText3LineNo";

    String CUST_TEXT3_MANDATORY = "custText3Mandatory";

    String CUST_TEXT4 = "custText4";

    String CUST_TEXT4_ENABLED = "custText4Enabled";

    String CUST_TEXT4_LABEL = "custText4Label";

    String CUST_TEXT4_LINE_NO = "custText4LineNo";

    String CUST_TEXT4_MANDATORY = "custText4Mandatory";

    String CUST_TEXT5 = "custText5";

    String CUST_TEXT5_ENABLED = "custText5Enabled";

    String CUST_TEXT5_LABEL = "custText5Label";

    String CUST_TEXT5_LINE_NO = "custText5LineNo";

    String CUST_TEXT5_MANDATORY = "custText5Mandatory";

    String CUST_TEXT6 = "custText6";

    String CUST_TEXT6_ENABLED = "custText6Enabled";

    String CUST_TEXT6_LABEL = "custText6Label";

    String CUST_TEXT6_LINE_NO = "custText6LineNo";

    String CUST_TEXT6_MANDATORY = "custText6Mandatory";

    String CUST_TEXT7 = "custText7";

    String CUST_TEXT7_ENABLED = "custText7Enabled";

    String CUST_TEXT7_LABEL = "custText7Label";

    String CUST_TEXT7_LINE_NO = "custText7LineNo";

    String CUST_TEXT7_MANDATORY = "custText7Mandatory";

    /**
     * The eight DAYS_ keys cover every combination of before or after, actual or plan, and start
     * or end, always spelled in that order. For example, after, plan and end give
     * daysAfterPlanEndDate.
     */
    String DAYS_AFTER_ACTUAL_END_DATE = "daysAfterActualEndDate";

    String DAYS_AFTER_ACTUAL_START_DATE = "daysAfterActualStartDate";

    String DAYS_AFTER_PLAN_END_DATE = "daysAfterPlanEndDate";

    String DAYS_AFTER_PLAN_START_DATE = "daysAfterPlanStartDate";

    String DAYS_BEFORE_ACTUAL_END_DATE = "daysBeforeActualEndDate";

    String DAYS_BEFORE_ACTUAL_START_DATE = "daysBeforeActualStartDate";

    String DAYS_BEFORE_PLAN_END_DATE = "daysBeforePlanEndDate";

    String DAYS_BEFORE_PLAN_START_DATE = "daysBeforePlanStartDate";

    String DESCRIPTION = "description";

    String DOC_REVISION = "docRevision";

    String DOC_STATUS = "docStatus";

    String DOC_VERSION = "docVersion";

    String DOMAIN_ID = "domainId";

    String EDITING_STATUS = "editingStatus";

    String END_DATE = "endDate";

    String ENTITY_VERSION = "entityVersion";

    String FIELD_ID = "fieldId";

    String FIELD_VALUE = "fieldValue";

    String FILE_ID = "fileId";

    String FREQUENCE = "frequence";

    String FREQUENCE_TYPE = "frequenceType";

    String HUB_DOMAIN_ID = "hubDomainId";

    String ID = "id";

    String IMAGE_TYPE_ID = "imageTypeId";

    String IMAGE_TYPE_ID_VALUE = "imageTypeIdValue";

    String INTEGRATION_NOTE = "integrationNote";

    String INTEGRATION_SOURCE = "integrationSource";

    String INTEGRATION_STATUS = "integrationStatus";

    String INTERNAL_SEQ_NO = "internalSeqNo";

    String IS_FOR_REFERENCE = "isForReference";

    String IS_LATE = "isLate";

    String IS_LATEST = "isLatest";

    String ITEM_ENTITY_NAME = "itemEntityName";

    String ITEM_ID = "itemId";

    String ITEM_REVISION = "itemRevision";

    String LINE_NO = "lineNo";

    String NOTIFICATION_SENT_ON = "notificationSentOn";

    String OPERATION = "operation";

    String PARENT_ID = "parentId";

    String PATH = "path";

    String PLAN_END = "planEnd";

    String PLAN_START = "planStart";

    String REASON_DESCRIPTION = "reasonDescription";

    String REASON_ID = "reasonId";

    String REASON_ID_NAME = "reasonIdName";

    String REF_DOC_ID = "refDocId";

    String REF_ENTITY = "refEntity";

    String REF_ENTITY_NAME = "refEntityName";

    String REF_FIELD_ID = "refFieldId";

    String REF_VALUE = "refValue";

    String REVISION = "revision";

    String SEQUENCE = "sequence";

    String STATUS = "status";

    String STATUS_NAME = "statusName";

    String TASK_ID = "taskId";

    String TASK_NAME = "taskName";

    String TASK_TEMPL_ID = "taskTemplId";

    String TASK_TYPE = "taskType";

    String TRACKING_LEVEL = "trackingLevel";

    String TYPE = "type";

    String UPDATE_USER = "updateUser";

    String UPDATE_USER_NAME = "updateUserName";

    String UPDATED_BY = "updatedBy";

    String UPDATED_ON = "updatedOn";

    String VALUE_AFTER = "valueAfter";

    String VALUE_BEFORE = "valueBefore";

    String VERSION = "version";

    /**
     * The module id is the lower-camel string cpmTask, not the capitalised entity name held by
     * ENTITY_NAME_CPM_TASK, so the two cannot stand in for each other in an exact string match.
     */
    String MODULE_ID = "cpmTask";

    /**
     * The annotation makes the compiler warn wherever this constant is referenced, but the
     * constant still compiles and keeps its value.
     */
    @Deprecated
    String ASSIGNEES_STR = "assigneesStr";
    // ================= END FIELD NAME ================= //

    interface WorkflowStatus {
    }

    /**
     * This interface declares nothing of its own, so every member reached through
     * CpmTask.EditingStatus is the one inherited from EntityConstants.EditingStatus, and any
     * constant added there becomes reachable here with no change.
     */
    interface EditingStatus extends EntityConstants.EditingStatus {
    }

    /**
     * Likewise, every member reached through this interface comes from EntityConstants.DocStatus.
     */
    interface DocStatus extends EntityConstants.DocStatus {
    }
}
