/*
 * Names five notification entities and their field keys as string constants. Unlike the other
 * constant interfaces in this package, it declares no MODULE_ID.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * Constants for NOTIFICATION, including entity names and field names
 * 
 */
public interface Notification {

  /**
   * Re-exports EntityConstants.DocStatus, so any constant declared there reads as
   * Notification.DocStatus.NAME.
   */
  public interface DocStatus extends EntityConstants.DocStatus {
  }

  /**
   * Same re-export for EditingStatus, with nothing added.
   */
  public interface EditingStatus extends EntityConstants.EditingStatus {
  }

  /**
   * Not used yet
   */
  public interface WorkflowStatus {
  }

  /**
   * Each entity name starts with Notification. The collection keys below (notificationAttachments,
   * notificationRefDocs, notificationToEmails, notificationToUsers) are the camelCase plurals of
   * four of these names.
   */
  public static final String ENTITY_NAME_NOTIFICATION = "Notification";
  public static final String ENTITY_NAME_NOTIFICATION_ATTACHMENT = "NotificationAttachment";
  public static final String ENTITY_NAME_NOTIFICATION_REF_DOC = "NotificationRefDoc";
  public static final String ENTITY_NAME_NOTIFICATION_TO_EMAIL = "NotificationToEmail";
  public static final String ENTITY_NAME_NOTIFICATION_TO_USER = "NotificationToUser";

  /**
   * Keys are sorted by string value. content, emailEnabled, inboxEnabled, priority and subject
   * have the same values as keys in NotificationProfile, and ID is "id" in every file here. A
   * class that implements more than one of these interfaces must therefore write Notification.ID
   * and the like, because an unqualified use of a field inherited twice is a compile-time
   * ambiguity error.
   */
  public static final String ATTACHMENT_ID = "attachmentId";
  public static final String ATTACHMENT_NAME = "attachmentName";
  public static final String CONTENT = "content";
  public static final String CREATE_USER = "createUser";
  public static final String CREATED_ON = "createdOn";
  public static final String DELETED = "deleted";
  public static final String DOC_STATUS = "docStatus";
  public static final String DOMAIN_ID = "domainId";
  public static final String EDITING_STATUS = "editingStatus";
  public static final String EMAIL_ADDR = "emailAddr";
  public static final String EMAIL_ENABLED = "emailEnabled";
  public static final String EMAIL_SENT_STATUS = "emailSentStatus";
  public static final String EMAIL_TYPE = "emailType";
  public static final String ENTITY_VERSION = "entityVersion";
  public static final String ID = "id";
  public static final String INBOX_ENABLED = "inboxEnabled";
  public static final String NOTIFICATION_ATTACHMENTS = "notificationAttachments";
  public static final String NOTIFICATION_ID = "notificationId";
  public static final String NOTIFICATION_REF_DOCS = "notificationRefDocs";
  public static final String NOTIFICATION_TO_EMAILS = "notificationToEmails";
  public static final String NOTIFICATION_TO_USERS = "notificationToUsers";
  public static final String PRIORITY = "priority";
  public static final String REF_DOC_ID = "refDocId";
  public static final String REF_DOC_REF_NO = "refDocRefNo";
  public static final String REF_ENTITY_NAME = "refEntityName";
  public static final String REQ_DOC_ID = "reqDocId";
  public static final String REQ_ENTITY_NAME = "reqEntityName";
  public static final String REVISION = "revision";
  public static final String SENT_ON = "sentOn";
  public static final String STATUS = "status";
  public static final String SUBJECT = "subject";
  public static final String UPDATE_USER = "updateUser";
  public static final String UPDATED_ON = "updatedOn";
  public static final String USER_ID = "userId";
}
