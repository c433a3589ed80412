/*
 * Declares String constants for the scheduler module: its module id, one entity name and its field
 * keys, with nested status interfaces that reuse the shared entity status constants. All values
 * are inlined into callers at compile time.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface Scheduler {
	public static final String MODULE_ID = "scheduler";
	public static final String ENTITY_NAME_SCHEDULER = "Scheduler";
	public static final String CLASS_NAME = "className";
	public static final String CREATE_USER = "createUser";
	public static final String CREATED_ON = "createdOn";
	public static final String DOC_STATUS = "docStatus";
	public static final String DOMAIN_ID = "domainId";
	public static final String EDITING_STATUS = "editingStatus";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String ID = "id";
	/**
	 * Six keys share the "last" prefix and each is its own string. A rename must touch only the
	 * constant it means, or a caller will read a different field.
	 */
	public static final String LAST_END_ON = "lastEndOn";
	public static final String LAST_RUN_BY_ADDR = "lastRunByAddr";
	public static final String LAST_RUN_BY_NAME = "lastRunByName";
	public static final String LAST_RUN_BY_PID = "lastRunByPid";
	public static final String LAST_RUN_STATUS = "lastRunStatus";
	public static final String LAST_START_ON = "lastStartOn";
	public static final String NAME = "name";
	public static final String REF_NO = "refNo";
	public static final String REVISION = "revision";
	public static final String STATUS = "status";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATED_ON = "updatedOn";
	public static final String VERSION = "version";

	public interface EditingStatus extends EntityConstants.EditingStatus {
	}

	public interface DocStatus extends EntityConstants.DocStatus {
	}

	/**
	 * Empty, so the scheduler module declares no workflow constants.
	 */
	public interface WorkflowStatus {
	}
}
