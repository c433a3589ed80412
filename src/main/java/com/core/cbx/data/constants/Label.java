/*
 * Provides string constants for the Label entity: its name, its property keys and a module id.
 * Status constants come through nested interfaces from EntityConstants.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * Property constants for Label entity.
 *
 */
public interface Label {
	
	public interface EditingStatus extends EntityConstants.EditingStatus {
	}
	
	public interface DocStatus extends EntityConstants.DocStatus {
	}
	
	public interface WorkflowStatus {
	}

	public static final String ENTITY_NAME_LABEL = "Label";
	
	public static final String CREATE_USER = "createUser";
	public static final String CREATED_ON = "createdOn";
	public static final String DOMAIN_ID = "domainId";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String ID = "id";
	public static final String INTERNAL_SEQ_NO = "internalSeqNo";
	/**
	 * "label" is the same string as MODULE_ID below, but each is its own constant, so a change to
	 * one does not follow to the other.
	 */
	public static final String LABEL = "label";
	public static final String LABEL_ID = "labelId";
	public static final String LOCALE = "locale";
	public static final String MODULE_CODE = "moduleCode";
	public static final String REF_NO = "refNo";
	public static final String REVISION = "revision";
	public static final String TYPE = "type";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATED_ON = "updatedOn";

	public static final String MODULE_ID = "label";
}
