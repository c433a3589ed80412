/*
 * Supplies string constants for the Module and ModuleGroup entities: their names, property keys
 * and a module id. Status constants come only by inheritance from EntityConstants, and there is no
 * code or state.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * Property constants for ModuleGroup entity.
 *
 */
public interface ModuleGroup {
	
	public interface EditingStatus extends EntityConstants.EditingStatus {
	}
	
	public interface DocStatus extends EntityConstants.DocStatus {
	}
	
	public interface WorkflowStatus {
	}

	/**
	 * Both Module and ModuleGroup names live here, so keys such as MODULES and MODULE_GROUP_ID
	 * share one list.
	 */
	public static final String ENTITY_NAME_MODULE = "Module";
	public static final String ENTITY_NAME_MODULE_GROUP = "ModuleGroup";
	
	public static final String ACTION = "action";
	public static final String ACTION_PARAMS = "actionParams";
	public static final String CREATE_USER = "createUser";
	public static final String CREATED_ON = "createdOn";
	public static final String DESCRIPTION = "description";
	public static final String DOC_STATUS = "docStatus";
	public static final String DOMAIN_ID = "domainId";
	public static final String EDITING_STATUS = "editingStatus";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String ID = "id";
	public static final String INTERNAL_SEQ_NO = "internalSeqNo";
	public static final String IS_DEFAULT = "isDefault";
	public static final String LABEL = "label";
	public static final String MODULE_GROUP_ID = "moduleGroupId";
	public static final String MODULES = "modules";
	public static final String REF_NO = "refNo";
	public static final String REVISION = "revision";
	public static final String SEQ = "seq";
	public static final String SHOW_IN_PROD = "showInProd";
	public static final String STATUS = "status";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATED_ON = "updatedOn";
	public static final String VERSION = "version";

	/**
	 * "moduleGroup" differs from MODULE_GROUP_ID ("moduleGroupId") and from
	 * ENTITY_NAME_MODULE_GROUP ("ModuleGroup").
	 */
	public static final String MODULE_ID = "moduleGroup";
}
