/*
 * Provides the string keys for registration tokens: the main and history entity names, field keys
 * such as token, expireTime, regIp and userId, and the module id. The values are compile-time
 * constants inlined into readers, so recompile dependents after changing any of them.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * Constants for REGISTER_TOKEN, including module name, entity names and field names
 * 
 */
public interface RegisterToken {

  /**
   * Re-exports EntityConstants.DocStatus as RegisterToken.DocStatus and adds nothing.
   */
  public interface DocStatus extends EntityConstants.DocStatus {
  }

  /**
   * Same re-export for EditingStatus. It is ambiguous next to another of these interfaces unless
   * qualified.
   */
  public interface EditingStatus extends EntityConstants.EditingStatus {
  }

  /**
   * Not used yet
   */
  public interface WorkflowStatus {
  }

  /**
   * The history entity name is the main name plus History.
   */
  public static final String ENTITY_NAME_REGISTER_TOKEN = "RegisterToken";
  public static final String ENTITY_NAME_REGISTER_TOKEN_HISTORY = "RegisterTokenHistory";

  /**
   * Keys are sorted by string value. regIp sits between refValue and revision because "reg" sorts
   * between "ref" and "rev".
   */
  public static final String CREATE_USER = "createUser";
  public static final String CREATED_ON = "createdOn";
  public static final String DOC_REVISION = "docRevision";
  public static final String DOC_STATUS = "docStatus";
  public static final String DOC_VERSION = "docVersion";
  public static final String DOMAIN_ID = "domainId";
  public static final String EDITING_STATUS = "editingStatus";
  public static final String ENTITY_VERSION = "entityVersion";
  public static final String EXPIRE_TIME = "expireTime";
  public static final String FIELD_ID = "fieldId";
  public static final String ID = "id";
  public static final String INTERNAL_SEQ_NO = "internalSeqNo";
  public static final String IS_LATEST = "isLatest";
  public static final String ITEM_ENTITY_NAME = "itemEntityName";
  public static final String ITEM_ID = "itemId";
  public static final String ITEM_REVISION = "itemRevision";
  public static final String OPERATION = "operation";
  public static final String PARENT_ID = "parentId";
  public static final String PATH = "path";
  public static final String REF_VALUE = "refValue";
  public static final String REG_IP = "regIp";
  public static final String REVISION = "revision";
  public static final String STATUS = "status";
  public static final String TOKEN = "token";
  public static final String TYPE = "type";
  public static final String UPDATE_USER = "updateUser";
  public static final String UPDATED_ON = "updatedOn";
  public static final String USER_ID = "userId";
  public static final String VALUE_AFTER = "valueAfter";
  public static final String VALUE_BEFORE = "valueBefore";
  public static final String VERSION = "version";

  /**
   * Lower camelCase module id, distinct from the entity name "RegisterToken".
   */
  public static final String MODULE_ID = "registerToken";

}
