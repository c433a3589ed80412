/*
 * Names the module id, the UserCacheData entity and two related entity names, UserCacheHclNode and
 * UserCacheRule, together with the field keys used for those records. As in the other module
 * interfaces, every member is a String constant inlined into callers at compile time. The nested
 * DocStatus and EditingStatus interfaces only inherit from EntityConstants, and WorkflowStatus
 * declares nothing.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface UserCacheData {

	//Module ID
	public static final String MODULE_ID="userCacheData";
	
	// Entity Name
	public static final String ENTITY_NAME_USER_CACHE_DATA = "UserCacheData";
	public static final String ENTITY_NAME_USER_CACHE_HCL_NODE = "UserCacheHclNode";
	public static final String ENTITY_NAME_USER_CACHE_RULE = "UserCacheRule";
	
	// Field Name
	public static final String ACCESS_OBJECT_ID = "accessObjectId";
	public static final String ACCESS_RIGHT = "accessRight";
	public static final String CHECKSUM = "checksum";
	public static final String CONDITION_ID = "conditionId";
	public static final String CREATED_ON = "createdOn";
	public static final String CREATE_USER = "createUser";
	public static final String DOC_STATUS = "docStatus";
	public static final String DOMAIN_ID = "domainId";
	public static final String EDITING_STATUS = "editingStatus";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String EXPIRE_DATE_TIME = "expireDateTime";
	/**
	 * HCL_NODES ("hclNodes") and HCL_NODE_ID ("hclNodeId") are separate keys with no code linking
	 * them, so renaming one does not rename the other.
	 */
	public static final String HCL_NODES = "hclNodes";
	public static final String HCL_NODE_ID = "hclNodeId";
	public static final String HUB_DOMAIN_ID = "hubDomainId";
	public static final String ID = "id";
	public static final String INTEGRATION_NOTE = "integrationNote";
	public static final String INTEGRATION_SOURCE = "integrationSource";
	public static final String INTEGRATION_STATUS = "integrationStatus";
	public static final String INTERNAL_SEQ_NO = "internalSeqNo";
	public static final String IS_FOR_REFERENCE = "isForReference";
	public static final String NEED_REFRESH_CACHE = "needRefreshCache";
	public static final String REVISION = "revision";
	public static final String RESOURCE_ID = "resourceId";
	/**
	 * RULES and RULE_TYPE likewise hold unrelated strings, "rules" and "ruleType", despite the
	 * shared stem.
	 */
	public static final String RULES = "rules";
	public static final String RULE_TYPE = "ruleType";
	public static final String STATUS = "status";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATED_ON = "updatedOn";
	public static final String USER_ID = "userId";
	public static final String VERSION = "version";
		
	public interface DocStatus extends EntityConstants.DocStatus {
	}

	public interface EditingStatus extends EntityConstants.EditingStatus {
	}

	/**
	 * Declares no constants and extends nothing, so UserCacheData.WorkflowStatus exposes no names.
	 */
	public interface WorkflowStatus {
	}
}
