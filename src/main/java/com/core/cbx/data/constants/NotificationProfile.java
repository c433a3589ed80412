/*
 * Defines the string keys for notification profiles: a main and a history entity name, the field
 * keys, and the module id. Six recipient or content keys come as pairs made of a base key and the
 * same key with a Value suffix: companyRecipients, cpmTasks, docFields, domainRecipients,
 * groupRecipients and userRecipients. Keep both halves of a pair in step when editing them. Like
 * every constant in these interfaces, the values are inlined into callers at compile time.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * Constants for NOTIFICATION_PROFILE, including module name, entity names and field names
 * 
 */
public interface NotificationProfile {

  /**
   * Re-exports EntityConstants.DocStatus under NotificationProfile.DocStatus and adds nothing.
   */
  public interface DocStatus extends EntityConstants.DocStatus {
  }

  /**
   * Re-exports EntityConstants.EditingStatus under NotificationProfile.EditingStatus. It is
   * ambiguous if a class also implements another of these interfaces.
   */
  public interface EditingStatus extends EntityConstants.EditingStatus {
  }

  /**
   * Not used yet
   */
  public interface WorkflowStatus {
  }

  /**
   * The history name is the main name plus History. Navi, PasswordPolicy, PersonalizeView and
   * RegisterToken use the same pattern.
   */
  public static final String ENTITY_NAME_NOTIFICATION_PROFILE = "NotificationProfile";
  public static final String ENTITY_NAME_NOTIFICATION_PROFILE_HISTORY = "NotificationProfileHistory";

  /**
   * Keys run in ascending order of string value, so related keys such as bccEmail, ccEmail and
   * toEmail end up far apart. For example, toEmail sorts after the three toApl keys and before
   * trackingLevel. Look a key up by its value, not by topic.
   */
  public static final String BCC_EMAIL = "bccEmail";
  public static final String CC_EMAIL = "ccEmail";
  public static final String COMPANY_RECIPIENTS = "companyRecipients";
  public static final String COMPANY_RECIPIENTS_VALUE = "companyRecipientsValue";
  public static final String CONTENT = "content";
  public static final String CPM_TASKS = "cpmTasks";
  public static final String CPM_TASKS_VALUE = "cpmTasksValue";
  public static final String CREATE_USER = "createUser";
  public static final String CREATE_USER_NAME = "createUserName";
  public static final String CREATED_ON = "createdOn";
  public static final String DOC_FIELDS = "docFields";
  public static final String DOC_FIELDS_VALUE = "docFieldsValue";
  public static final String DOC_REVISION = "docRevision";
  public static final String DOC_STATUS = "docStatus";
  public static final String DOC_VERSION = "docVersion";
  public static final String DOMAIN_ID = "domainId";
  public static final String DOMAIN_RECIPIENTS = "domainRecipients";
  public static final String DOMAIN_RECIPIENTS_VALUE = "domainRecipientsValue";
  public static final String EDITING_STATUS = "editingStatus";
  /**
   * emailEnabled and inboxEnabled have the same values as in Notification. instantPopupEnabled has
   * no counterpart there.
   */
  public static final String EMAIL_ENABLED = "emailEnabled";
  public static final String ENTITY_VERSION = "entityVersion";
  public static final String FIELD_ID = "fieldId";
  public static final String GROUP_RECIPIENTS = "groupRecipients";
  public static final String GROUP_RECIPIENTS_VALUE = "groupRecipientsValue";
  public static final String HUB_DOMAIN_ID = "hubDomainId";
  public static final String ID = "id";
  public static final String INBOX_ENABLED = "inboxEnabled";
  public static final String INSTANT_POPUP_ENABLED = "instantPopupEnabled";
  public static final String INTEGRATION_NOTE = "integrationNote";
  public static final String INTEGRATION_SOURCE = "integrationSource";
  public static final String INTEGRATION_STATUS = "integrationStatus";
  public static final String INTERNAL_SEQ_NO = "internalSeqNo";
  public static final String IS_FOR_REFERENCE = "isForReference";
  public static final String IS_LATEST = "isLatest";
  public static final String ITEM_ENTITY_NAME = "itemEntityName";
  public static final String ITEM_ID = "itemId";
  public static final String ITEM_REVISION = "itemRevision";
  public static final String OPERATION = "operation";
  public static final String PARENT_ID = "parentId";
  public static final String PATH = "path";
  public static final String PRIORITY = "priority";
  public static final String PROFILE_DESC = "profileDesc";
  public static final String PROFILE_NAME = "profileName";
  public static final String REF_NO = "refNo";
  public static final String REF_VALUE = "refValue";
  public static final String REVISION = "revision";
  public static final String STATUS = "status";
  public static final String SUBJECT = "subject";
  public static final String TASK_ASSIGNEE = "taskAssignee";
  /**
   * The three toApl keys share the prefix toApl and differ only in their endings, so a lookup has
   * to use the full value.
   */
  public static final String TO_APL_CURRENT_APPROVER = "toAplCurrentApprover";
  public static final String TO_APL_NEXT_APPROVER = "toAplNextApprover";
  public static final String TO_APL_REQUESTER = "toAplRequester";
  public static final String TO_EMAIL = "toEmail";
  public static final String TRACKING_LEVEL = "trackingLevel";
  public static final String TYPE = "type";
  public static final String UPDATE_USER = "updateUser";
  public static final String UPDATE_USER_NAME = "updateUserName";
  public static final String UPDATED_ON = "updatedOn";
  public static final String USER_RECIPIENTS = "userRecipients";
  public static final String USER_RECIPIENTS_VALUE = "userRecipientsValue";
  public static final String VALUE_AFTER = "valueAfter";
  public static final String VALUE_BEFORE = "valueBefore";
  public static final String VERSION = "version";

  /**
   * Lower camelCase module id. It is distinct from the PascalCase entity name
   * "NotificationProfile", since the comparison is case-sensitive.
   */
  public static final String MODULE_ID = "notificationProfile";

}
