/*
 * Declares String constants for the resetPassword module: its module id, one entity name and that
 * entity's field keys. Nested status interfaces borrow the shared entity status constants. The
 * values are compile-time constants that are inlined into callers, so changing one means
 * recompiling every user.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface ResetPassword {
	public static final String MODULE_ID = "resetPassword";
	public static final String ENTITY_NAME_RESET_PASSWORD = "ResetPassword";
	public static final String CREATE_USER = "createUser";
	/**
	 * CREATE_USER and CREATE_USER_NAME are distinct keys, as are the update pair below them, so a
	 * caller that reads one does not get the other.
	 */
	public static final String CREATE_USER_NAME = "createUserName";
	public static final String CREATED_ON = "createdOn";
	public static final String DOC_STATUS = "docStatus";
	public static final String DOMAIN_ID = "domainId";
	public static final String EDITING_STATUS = "editingStatus";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String HUB_DOMAIN_ID = "hubDomainId";
	public static final String ID = "id";
	public static final String INTEGRATION_NOTE = "integrationNote";
	public static final String INTEGRATION_SOURCE = "integrationSource";
	public static final String INTEGRATION_STATUS = "integrationStatus";
	public static final String IS_FOR_REFERENCE = "isForReference";
	public static final String REVISION = "revision";
	public static final String STATUS = "status";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATE_USER_NAME = "updateUserName";
	public static final String UPDATED_ON = "updatedOn";
	public static final String USER_ID = "userId";
	public static final String VERSION = "version";

	public interface EditingStatus extends EntityConstants.EditingStatus {
	}

	public interface DocStatus extends EntityConstants.DocStatus {
	}

	/**
	 * Empty, unlike the two status interfaces above, which each inherit a set of constants.
	 */
	public interface WorkflowStatus {
	}
}
