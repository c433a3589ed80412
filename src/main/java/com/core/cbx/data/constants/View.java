/*
 * Supplies the entity names and field keys for View and four related entity names (action, column,
 * option and sorting) as String constants that are inlined into callers at compile time. Unlike
 * the other module interfaces in this package, its MODULE_ID sits among the field keys and holds
 * "moduleId" rather than a module name such as "trigger". The nested DocStatus and EditingStatus
 * interfaces only re-expose EntityConstants, and WorkflowStatus declares nothing.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * Used either by qualified name, such as View.COLUMNS, or by implementing the interface; it has no
 * methods or state.
 */
public interface View {

	// Entity Name
	public static final String ENTITY_NAME_VIEW = "View";
	/**
	 * Entity names begin with "View" followed by the related part; the plural field keys below,
	 * such as ACTIONS, COLUMNS, OPTIONS and SORTINGS, are separate lower-camel strings, not
	 * derived from these names.
	 */
	public static final String ENTITY_NAME_VIEW_ACTION = "ViewAction";
	public static final String ENTITY_NAME_VIEW_COLUMN = "ViewColumn";
	public static final String ENTITY_NAME_VIEW_OPTION = "ViewOption";
	public static final String ENTITY_NAME_VIEW_SORTING = "ViewSorting";
	// Field Name
	public static final String ACTION = "action";
	public static final String ACTIONS = "actions";
	public static final String ACTION_NAME = "actionName";
	public static final String ACTION_PARAMS = "actionParams";
	/**
	 * The keys actionSeq, columnSeq and sortingSeq are three distinct strings; nothing here ties a
	 * sequence key to an entity name.
	 */
	public static final String ACTION_SEQ = "actionSeq";
	public static final String ACTION_TYPE = "actionType";
	public static final String ADVANCED_SEARCH_ID = "advancedSearchId";
	public static final String ALIGNMENT = "alignment";
	public static final String ALLOW_SIMPLE_SEARCH = "allowSimpleSearch";
	public static final String BASE_VIEW_ID = "baseViewId";
	public static final String BLOCK_DISPLAY_LABEL = "blockDisplayLabel"; 
	public static final String BLOCK_DISPLAY_TYPE = "blockDisplayType"; 
	public static final String BUTTON_GROUP_ID = "buttonGroupId";
	public static final String COLUMNS = "columns";
	public static final String COLUMN_SEQ = "columnSeq";
	public static final String COLUMN_TYPE = "columnType";
	public static final String COLUMN_WIDTH = "columnWidth";
	public static final String CREATE_USER = "createUser";
	public static final String CREATE_USER_NAME = "createUserName";
	public static final String CREATED_ON = "createdOn";
	public static final String DATA_FORMAT = "dataFormat";
	public static final String DESCRIPTION = "description";
	public static final String DOC_STATUS = "docStatus";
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
	public static final String LABEL = "label";
	public static final String MAPPED_FIELD = "mappedField";
	/**
	 * A class implementing both View and another interface that declares MODULE_ID cannot use
	 * MODULE_ID unqualified, and the values differ, for example "moduleId" here against "trigger"
	 * in Trigger.
	 */
	public static final String MODULE_ID = "moduleId";
	public static final String NAME = "name";
	public static final String OPTION_NAME = "optionName";
	public static final String OPTION_TEXT = "optionText";
	public static final String OPTIONS = "options";
	public static final String QUERY_ID = "queryId";
	public static final String REF_NO = "refNo";
	public static final String REVISION = "revision";
	public static final String SEARCH_CRITERION = "searchCriterion";
	public static final String SORTABLE = "sortable";
	/**
	 * SORTABLE, SORTING_OPTION and SORTING_TYPE hold three unrelated strings, so each must be
	 * chosen by its exact key.
	 */
	public static final String SORTING_OPTION = "sortingOption";
	public static final String SORTING_SEQ = "sortingSeq";
	public static final String SORTING_TYPE = "sortingType";
	public static final String SORTINGS = "sortings";
	public static final String STATUS = "status";
	public static final String TITLE = "title";
	public static final String UPDATED_ON = "updatedOn";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATE_USER_NAME = "updateUserName";
	public static final String VERSION = "version";
	/**
	 * VIEW_ID ("viewId") and BASE_VIEW_ID ("baseViewId") are two different keys.
	 */
	public static final String VIEW_ID = "viewId";
	public static final String VIEW_TYPE = "viewType";
	public static final String VISIBLE = "visible";
	
	public interface DocStatus extends EntityConstants.DocStatus {
	}

	public interface EditingStatus extends EntityConstants.EditingStatus {
	}

	/**
	 * Declares no constants and extends nothing, so View.WorkflowStatus exposes no names.
	 */
	public interface WorkflowStatus {
	}
	

}
