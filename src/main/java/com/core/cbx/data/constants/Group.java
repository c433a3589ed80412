/*
 * Collects, as string constants, the entity names for Group and for the GroupHc, GroupHistory and
 * GroupMember entities, one flat list of camelCase property keys, and a module id. Status
 * constants arrive only through nested interfaces that extend the shared EntityConstants ones.
 * There are no methods and no mutable state, so nothing here depends on call order. Every field is
 * a compile-time constant, so callers get the literal copied into their own class files, and a
 * changed value reaches a caller only after that caller is recompiled.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * Property constants for Group entity.
 *
 */
public interface Group {
	
	/**
	 * Declares nothing of its own, so Group.EditingStatus exposes exactly the constants inherited
	 * from EntityConstants.EditingStatus.
	 */
	public interface EditingStatus extends EntityConstants.EditingStatus {
	}
	
	public interface DocStatus extends EntityConstants.DocStatus {
	}
	
	/**
	 * Extends nothing and declares nothing, so it holds no constants at all.
	 */
	public interface WorkflowStatus {
	}

	public static final String ENTITY_NAME_GROUP = "Group";
	public static final String ENTITY_NAME_GROUP_HC = "GroupHc";
	public static final String ENTITY_NAME_GROUP_HISTORY = "GroupHistory";
	public static final String ENTITY_NAME_GROUP_MEMBER = "GroupMember";
	
	/**
	 * Each key's constant name is the upper-snake form of its value, for example HCL_TYPE_LEVEL_ID
	 * for "hclTypeLevelId". The list runs in ASCII order of the values, which puts createUser
	 * before createdOn because capital U sorts before lowercase d.
	 */
	public static final String CREATE_USER = "createUser";
	public static final String CREATED_ON = "createdOn";
	public static final String DENY_ROLE_ID = "denyRoleId";
	public static final String DESCN = "descn";
	public static final String DOC_REVISION = "docRevision";
	public static final String DOC_STATUS = "docStatus";
	public static final String DOC_VERSION = "docVersion";
	public static final String DOMAIN_ID = "domainId";
	public static final String EDITING_STATUS = "editingStatus";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String FIELD_ID = "fieldId";
	public static final String GRANT_ROLE_ID = "grantRoleId";
	public static final String GROUP_HC = "groupHc";
	public static final String GROUP_ID = "groupId";
	public static final String GROUP_MEMBERS = "groupMembers";
	public static final String HCL_FULL_LINEAGE = "hclFullLineage";
	public static final String HCL_HEADER_NODE = "hclHeaderNode";
	public static final String HCL_ID = "hclId";
	public static final String HCL_LEVEL_NAME = "hclLevelName";
	public static final String HCL_NODE_CODE = "hclNodeCode";
	public static final String HCL_NODE_ID = "hclNodeId";
	public static final String HCL_TYPE_ID = "hclTypeId";
	public static final String HCL_TYPE_LEVEL_ID = "hclTypeLevelId";
	public static final String HCL_TYPE_NAME = "hclTypeName";
	public static final String ID = "id";
	public static final String IS_LATEST = "isLatest";
	public static final String ITEM_ENTITY_NAME = "itemEntityName";
	public static final String ITEM_ID = "itemId";
	public static final String ITEM_REVISION = "itemRevision";
	public static final String MEMBER_HCL_NODES = "memberHclNodes";
	public static final String MEMBER_ID = "memberId";
	public static final String MEMBER_OF_ID = "memberOfId";
	public static final String MEMBER_ROLES = "memberRoles";
	public static final String MEMBER_TYPE = "memberType";
	public static final String NAME = "name";
	public static final String OPERATION = "operation";
	public static final String PARENT_ID = "parentId";
	public static final String PATH = "path";
	public static final String REF_NO = "refNo";
	public static final String REF_VALUE = "refValue";
	public static final String REVISION = "revision";
	public static final String STATUS = "status";
	public static final String TYPE = "type";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATED_ON = "updatedOn";
	public static final String VALUE_AFTER = "valueAfter";
	public static final String VALUE_BEFORE = "valueBefore";
	public static final String VERSION = "version";

	public static final String MODULE_ID = "group";
}
