/*
 * Holds the string keys for the navigation data: three entity names, the field keys, and a module
 * id. Every member of an interface is implicitly public static final, and these are compile-time
 * constants, so javac copies each value into every class that reads it. After changing a value,
 * recompile all dependent classes, or they keep the old string. The nested status interfaces add
 * nothing of their own and only re-export shared status constants under this interface's name.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * Constants for NAVI, including module name, entity names and field names
 * 
 */
public interface Navi {

  /**
   * Extends EntityConstants.DocStatus without adding members, so any constant declared there can
   * also be written as Navi.DocStatus.NAME.
   */
  public interface DocStatus extends EntityConstants.DocStatus {
  }

  /**
   * Same re-export for EditingStatus. A class that implements two of these constant interfaces
   * inherits two member types called EditingStatus, so it has to qualify the one it means.
   */
  public interface EditingStatus extends EntityConstants.EditingStatus {
  }

  /**
   * Not used yet
   */
  public interface WorkflowStatus {
  }

  /**
   * Entity names are PascalCase, and the history entity is the module entity name plus the suffix
   * History.
   */
  public static final String ENTITY_NAME_NAVI_ENTRY = "NaviEntry";
  public static final String ENTITY_NAME_NAVI_MODULE = "NaviModule";
  public static final String ENTITY_NAME_NAVI_MODULE_HISTORY = "NaviModuleHistory";

  /**
   * Field keys are listed in ascending order of their string values, which puts createUser and
   * createUserName before createdOn because 'U' sorts before 'd'. Keep new keys in that order.
   * Each value is the constant name in camelCase.
   */
  public static final String ACTION = "action";
  public static final String ACTION_PARAMS = "actionParams";
  public static final String CREATE_USER = "createUser";
  public static final String CREATE_USER_NAME = "createUserName";
  public static final String CREATED_ON = "createdOn";
  public static final String DASHBOARD_LABEL = "dashboardLabel";
  public static final String DASHBOARD_SEQ_NO = "dashboardSeqNo";
  public static final String DESCRIPTION = "description";
  public static final String DOC_REVISION = "docRevision";
  public static final String DOC_STATUS = "docStatus";
  public static final String DOC_VERSION = "docVersion";
  public static final String DOMAIN_ID = "domainId";
  public static final String EDITING_STATUS = "editingStatus";
  public static final String ENTITY_VERSION = "entityVersion";
  public static final String ENTRIES = "entries";
  public static final String ENTRY_GROUP = "entryGroup";
  public static final String FIELD_ID = "fieldId";
  public static final String HUB_DOMAIN_ID = "hubDomainId";
  public static final String ID = "id";
  public static final String INTEGRATION_NOTE = "integrationNote";
  public static final String INTEGRATION_SOURCE = "integrationSource";
  public static final String INTEGRATION_STATUS = "integrationStatus";
  public static final String INTERNAL_SEQ_NO = "internalSeqNo";
  public static final String IS_DEFAULT = "isDefault";
  public static final String IS_FOR_REFERENCE = "isForReference";
  public static final String IS_LATEST = "isLatest";
  public static final String ITEM_ENTITY_NAME = "itemEntityName";
  public static final String ITEM_ID = "itemId";
  public static final String ITEM_REVISION = "itemRevision";
  public static final String LABEL = "label";
  public static final String NAVI_ENTRY_ID = "naviEntryId";
  public static final String NAVI_MODULE_ID = "naviModuleId";
  public static final String OPERATION = "operation";
  public static final String PARENT_ID = "parentId";
  public static final String PATH = "path";
  public static final String REF_NO = "refNo";
  public static final String REF_VALUE = "refValue";
  public static final String REVISION = "revision";
  public static final String SEQ = "seq";
  public static final String SHOW_IN_DASHBOARD = "showInDashboard";
  public static final String SHOW_IN_PROD = "showInProd";
  public static final String STATUS = "status";
  public static final String TRACKING_LEVEL = "trackingLevel";
  public static final String TYPE = "type";
  public static final String UPDATE_USER = "updateUser";
  public static final String UPDATE_USER_NAME = "updateUserName";
  public static final String UPDATED_ON = "updatedOn";
  public static final String VALUE_AFTER = "valueAfter";
  public static final String VALUE_BEFORE = "valueBefore";
  public static final String VERSION = "version";
  public static final String VIEW_NAME = "viewName";

  /**
   * The module id is lower camelCase ("navi"), unlike the PascalCase entity names, and
   * String.equals is case-sensitive.
   */
  public static final String MODULE_ID = "navi";

}
