/*
 * Lists the string keys for the password policy entity and its history entity, plus the module id.
 * Character-class settings come as a key and a matching key ending in Required: digit,
 * lowerCaseChars, punctuation and upperCaseChars. Length and lifetime each have a min and a max
 * key. All values are compile-time constants that javac inlines into readers, so recompile
 * dependents after any change.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * Constants for PASSWORD_POLICY, including module name, entity names and field names
 * 
 */
public interface PasswordPolicy {

  /**
   * Re-exports EntityConstants.DocStatus, so any constant declared there is reachable as
   * PasswordPolicy.DocStatus.NAME.
   */
  public interface DocStatus extends EntityConstants.DocStatus {
  }

  /**
   * Same re-export for EditingStatus, with no members of its own.
   */
  public interface EditingStatus extends EntityConstants.EditingStatus {
  }

  /**
   * Not used yet
   */
  public interface WorkflowStatus {
  }

  /**
   * The history entity name follows the main name plus History pattern.
   */
  public static final String ENTITY_NAME_PASSWORD_POLICY = "PasswordPolicy";
  public static final String ENTITY_NAME_PASSWORD_POLICY_HISTORY = "PasswordPolicyHistory";

  /**
   * Keys are sorted by string value. For example, maxLength precedes maxLifetime because 'e' sorts
   * before 'i', and internalSeqNo precedes isForReference. Insert new keys by value.
   */
  public static final String ACCOUNT_NAME_PROHIBIT = "accountNameProhibit";
  /**
   * attemptInterval, resetInterval, unlockInterval, maxLifetime and minLifetime encode no unit in
   * their names or values.
   */
  public static final String ATTEMPT_INTERVAL = "attemptInterval";
  public static final String CREATE_USER = "createUser";
  public static final String CREATE_USER_NAME = "createUserName";
  public static final String CREATED_ON = "createdOn";
  public static final String DIGIT = "digit";
  public static final String DIGIT_REQUIRED = "digitRequired";
  public static final String DOC_REVISION = "docRevision";
  public static final String DOC_STATUS = "docStatus";
  public static final String DOC_VERSION = "docVersion";
  public static final String DOMAIN_ID = "domainId";
  public static final String EDITING_STATUS = "editingStatus";
  public static final String ENTITY_VERSION = "entityVersion";
  public static final String FIELD_ID = "fieldId";
  public static final String HISTORY_SIZE = "historySize";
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
  public static final String LOWER_CASE_CHARS = "lowerCaseChars";
  public static final String LOWER_CASE_REQUIRED = "lowerCaseRequired";
  public static final String MAX_ATTEMPTS = "maxAttempts";
  public static final String MAX_LENGTH = "maxLength";
  public static final String MAX_LIFETIME = "maxLifetime";
  public static final String MIN_LENGTH = "minLength";
  public static final String MIN_LIFETIME = "minLifetime";
  /**
   * numOfRules has no Required partner, unlike the four character-class keys.
   */
  public static final String NUM_OF_RULES = "numOfRules";
  public static final String OPERATION = "operation";
  public static final String PARENT_ID = "parentId";
  public static final String PATH = "path";
  public static final String PROHIBIT_CHARS = "prohibitChars";
  public static final String PUNCTUATION = "punctuation";
  public static final String PUNCTUATION_REQUIRED = "punctuationRequired";
  public static final String REF_VALUE = "refValue";
  public static final String RESET_INTERVAL = "resetInterval";
  public static final String REVISION = "revision";
  public static final String STATUS = "status";
  public static final String TRACKING_LEVEL = "trackingLevel";
  public static final String TYPE = "type";
  public static final String UNLOCK_INTERVAL = "unlockInterval";
  public static final String UPDATE_USER = "updateUser";
  public static final String UPDATE_USER_NAME = "updateUserName";
  public static final String UPDATED_ON = "updatedOn";
  public static final String UPPER_CASE_CHARS = "upperCaseChars";
  public static final String UPPER_CASE_REQUIRED = "upperCaseRequired";
  public static final String VALUE_AFTER = "valueAfter";
  public static final String VALUE_BEFORE = "valueBefore";
  public static final String VERSION = "version";

  /**
   * Lower camelCase module id, distinct from the entity name "PasswordPolicy".
   */
  public static final String MODULE_ID = "passwordPolicy";

}
