/*
 * Provides string constants for the single ImportProgress entity: its name, its property keys and
 * a module id. Status constants are inherited via the nested interfaces from EntityConstants.
 * Nothing here holds state or runs code.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * Property constants for ImportProgress entity.
 *
 */
public interface ImportProgress {
	
	public interface EditingStatus extends EntityConstants.EditingStatus {
	}
	
	public interface DocStatus extends EntityConstants.DocStatus {
	}
	
	public interface WorkflowStatus {
	}

	/**
	 * One entity name only; the property keys below all belong to it.
	 */
	public static final String ENTITY_NAME_IMPORT_PROGRESS = "ImportProgress";
	
	/**
	 * CREATE_USER ("createUser") and CREATE_USER_NAME ("createUserName") are separate keys, as are
	 * the UPDATE_USER pair, so one does not stand for the other.
	 */
	public static final String CREATE_USER = "createUser";
	public static final String CREATE_USER_NAME = "createUserName";
	public static final String CREATED_ON = "createdOn";
	public static final String DOC_STATUS = "docStatus";
	public static final String DOMAIN_ID = "domainId";
	public static final String EDITING_STATUS = "editingStatus";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String FAILURE_REASON = "failureReason";
	public static final String FILE_NAME = "fileName";
	public static final String FILE_SIZE = "fileSize";
	public static final String HUB_DOMAIN_ID = "hubDomainId";
	public static final String ID = "id";
	public static final String INTEGRATION_NOTE = "integrationNote";
	public static final String INTEGRATION_SOURCE = "integrationSource";
	public static final String INTEGRATION_STATUS = "integrationStatus";
	public static final String IS_FOR_REFERENCE = "isForReference";
	public static final String MESSAGE = "message";
	public static final String MODULE = "module";
	public static final String PHASE = "phase";
	public static final String PROGRESS = "progress";
	public static final String REVISION = "revision";
	public static final String START_TIME = "startTime";
	public static final String STATUS = "status";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATE_USER_NAME = "updateUserName";
	public static final String UPDATED_ON = "updatedOn";
	public static final String USER_ID = "userId";
	public static final String VERSION = "version";

	/**
	 * "importProgress" differs from ENTITY_NAME_IMPORT_PROGRESS only in its first letter's case.
	 */
	public static final String MODULE_ID = "importProgress";
}
