/*
 * Holds the string keys for personalized views: the view entity, its history entity and a rule
 * entity, along with the field keys and the module id. baseView has four companions that share its
 * prefix: baseViewDescription, baseViewModuleId, baseViewName and baseViewTitle. members has a
 * membersValue partner, the same base/Value pairing NotificationProfile uses.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * Constants for PERSONALIZE_VIEW, including module name, entity names and field names
 * 
 */
public interface PersonalizeView {

  /**
   * Re-exports EntityConstants.DocStatus as PersonalizeView.DocStatus and adds nothing.
   */
  public interface DocStatus extends EntityConstants.DocStatus {
  }

  /**
   * Re-exports EntityConstants.EditingStatus. Qualify it if a class implements several of these
   * interfaces.
   */
  public interface EditingStatus extends EntityConstants.EditingStatus {
  }

  /**
   * Not used yet
   */
  public interface WorkflowStatus {
  }

  /**
   * Three entity names. personalizeViewRules, below, is the camelCase plural of
   * PersonalizeViewRule.
   */
  public static final String ENTITY_NAME_PERSONALIZE_VIEW = "PersonalizeView";
  public static final String ENTITY_NAME_PERSONALIZE_VIEW_HISTORY = "PersonalizeViewHistory";
  public static final String ENTITY_NAME_PERSONALIZE_VIEW_RULE = "PersonalizeViewRule";

  /**
   * Keys are ordered by string value, so the five baseView keys stay together and view sorts last
   * after version.
   */
  public static final String BASE_VIEW = "baseView";
  public static final String BASE_VIEW_DESCRIPTION = "baseViewDescription";
  public static final String BASE_VIEW_MODULE_ID = "baseViewModuleId";
  public static final String BASE_VIEW_NAME = "baseViewName";
  public static final String BASE_VIEW_TITLE = "baseViewTitle";
  public static final String CREATE_USER = "createUser";
  public static final String CREATED_ON = "createdOn";
  public static final String DESCRIPTION = "description";
  public static final String DOC_REVISION = "docRevision";
  public static final String DOC_STATUS = "docStatus";
  public static final String DOC_VERSION = "docVersion";
  public static final String DOMAIN_ID = "domainId";
  public static final String EDITING_STATUS = "editingStatus";
  public static final String ENTITY_VERSION = "entityVersion";
  public static final String FIELD_ID = "fieldId";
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
  public static final String MEMBERS = "members";
  public static final String MEMBERS_VALUE = "membersValue";
  public static final String OPERATION = "operation";
  public static final String PARENT_ID = "parentId";
  public static final String PATH = "path";
  public static final String PERSONALIZE_VIEW_RULES = "personalizeViewRules";
  public static final String PRIORITY = "priority";
  public static final String REF_NO = "refNo";
  public static final String REF_VALUE = "refValue";
  public static final String REVISION = "revision";
  public static final String STATUS = "status";
  public static final String TRACKING_LEVEL = "trackingLevel";
  public static final String TYPE = "type";
  public static final String UPDATE_USER = "updateUser";
  public static final String UPDATED_ON = "updatedOn";
  public static final String VALUE_AFTER = "valueAfter";
  public static final String VALUE_BEFORE = "valueBefore";
  public static final String VERSION = "version";
  /**
   * view and viewName-style keys differ only by case and suffix, and lookups compare them exactly.
   */
  public static final String VIEW = "view";

  /**
   * Lower camelCase module id, distinct from the entity name "PersonalizeView".
   */
  public static final String MODULE_ID = "personalizeView";

}
