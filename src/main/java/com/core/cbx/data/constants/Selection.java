/*
 * Declares String constants for two entities, free text and selection fields, and their field
 * keys. Nested status interfaces inherit the shared entity status constants. Unlike most holders
 * here, it declares no MODULE_ID.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface Selection {
	public static final String ENTITY_NAME_FREE_TEXT = "FreeText";
	public static final String ENTITY_NAME_SELECTION_FIELD = "SelectionField";
	public static final String CONTENT = "content";
	public static final String CREATE_USER = "createUser";
	public static final String CREATED_ON = "createdOn";
	public static final String DISPLAY_VALUE = "displayValue";
	public static final String DOC_STATUS = "docStatus";
	public static final String DOMAIN_ID = "domainId";
	public static final String EDITING_STATUS = "editingStatus";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String FIELD_ID = "fieldId";
	public static final String ID = "id";
	/**
	 * PARENT_ENTITY and PARENT_ID are two separate keys with different strings.
	 */
	public static final String PARENT_ENTITY = "parentEntity";
	public static final String PARENT_ID = "parentId";
	public static final String REF = "ref";
	public static final String REVISION = "revision";
	public static final String STATUS = "status";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATED_ON = "updatedOn";
	
	/**
	 * Adds no members of its own; all of its constants come from EntityConstants.EditingStatus.
	 */
	public interface EditingStatus extends EntityConstants.EditingStatus {
	}
	
	public interface DocStatus extends EntityConstants.DocStatus {
	}

	public interface WorkflowStatus {
	}
}
