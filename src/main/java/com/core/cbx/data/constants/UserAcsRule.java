/*
 * Lists the module id, the single entity name and the field keys of UserAcsRule as String
 * constants, together with the status constant groups inherited from EntityConstants, for code
 * that reads or writes those records by field name.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface UserAcsRule {	

	//Module ID
	public static final String MODULE_ID="userAcsRule";
	
	// Entity Name
	public static final String ENTITY_NAME_USER_ACS_RULE = "UserAcsRule";
	
	// Field Name
	public static final String CREATED_ON = "createdOn";
	public static final String CREATE_USER = "createUser";
	public static final String DOC_STATUS = "docStatus";
	public static final String DOMAIN_ID = "domainId";
	public static final String EDITING_STATUS = "editingStatus";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String ID = "id";
	/**
	 * IP, MEMBER_ID and MEMBER_TYPE are the keys in this list that none of the other interfaces in
	 * this package declare; the remaining keys repeat strings found there too.
	 */
	public static final String IP = "ip";
	public static final String MEMBER_ID = "memberId";
	public static final String MEMBER_TYPE = "memberType";
	public static final String REF_NO = "refNo";
	public static final String REVISION = "revision";
	public static final String STATUS = "status";
	public static final String TYPE = "type";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATED_ON = "updatedOn";
	public static final String VERSION = "version";
	
	public interface DocStatus extends EntityConstants.DocStatus {
	}

	public interface EditingStatus extends EntityConstants.EditingStatus {
	}

	/**
	 * Empty and extends nothing, so it supplies no workflow status names.
	 */
	public interface WorkflowStatus {
	}
}
