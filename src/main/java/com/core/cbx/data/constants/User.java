/*
 * Collects the user module's identifier, entity names, field keys and attribute names as String
 * constants for code that reads or writes user records and the related user entities. The values
 * are compile-time constants copied into each class that uses them, so a change here reaches only
 * recompiled callers. A class that implements both this interface and another one in the package,
 * such as Trigger, and then uses ID or STATUS without a qualifier fails to compile because the
 * inherited field is ambiguous, even though both hold the same string.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * Holds no methods or state; callers either qualify names as User.X or implement the interface to
 * use them unqualified.
 */
public interface User {
	
	public static final String MODULE_ID = "user";
	
	// Entity Name
	public static final String ENTITY_NAME_USER = "User";
	/**
	 * Entity names are PascalCase starting with "User"; the five ending in Attachment, Attribute,
	 * Hc, Image and Password have lower-camel twins in the attribute section below, while User,
	 * UserHistory and UserRegIp do not.
	 */
	public static final String ENTITY_NAME_USER_ATTACHMENT = "UserAttachment";
	public static final String ENTITY_NAME_USER_ATTRIBUTE = "UserAttribute";
	public static final String ENTITY_NAME_USER_HC = "UserHc";
	public static final String ENTITY_NAME_USER_HISTORY = "UserHistory";
	public static final String ENTITY_NAME_USER_IMAGE = "UserImage";
	public static final String ENTITY_NAME_USER_PASSWORD = "UserPassword";
	public static final String ENTITY_NAME_USER_REG_IP = "UserRegIp";
	
	// Field Name
	public static final String ACCOUNT_EXPIRE = "accountExpire";
	/**
	 * The field keys are not in strict alphabetical order (CONFIRM_PASSWORD follows
	 * CREATE_USER_NAME, FILE_ID follows FIRST_NAME), so search by name rather than by position
	 * before adding one, to avoid a duplicate constant.
	 */
	public static final String ACCOUNT_EXPIRE_DATE = "accountExpireDate";
	public static final String ACCOUNT_LOCKED = "accountLocked";
	public static final String ACCOUNT_LOCKED_ON = "accountLockedOn";
	public static final String ATTACH_TYPE_ID = "attachTypeId";
	/**
	 * Several keys come in pairs where the second appends "Value", such as attachTypeId and
	 * attachTypeIdValue or denyRoleId and denyRoleIdValue; each pair is two distinct strings.
	 */
	public static final String ATTACH_TYPE_ID_VALUE = "attachTypeIdValue";
	public static final String CATEGORY = "category";	
	public static final String CREATED_ON = "createdOn";
	public static final String CREATE_USER = "createUser";
	public static final String CREATE_USER_NAME = "createUserName";
	public static final String CONFIRM_PASSWORD = "confirmPassword";
	public static final String DEFAULT_MODULE = "defaultModule";
	/**
	 * Keys with a Name suffix, such as defaultModuleName, createUserName, languageName and
	 * timeZoneName, are separate strings from their base keys and are not derived from them.
	 */
	public static final String DEFAULT_MODULE_NAME = "defaultModuleName";
	public static final String DEFAULT_WORKING_DOMAIN_ID = "defaultWorkingDomainId";
	public static final String DENY_ROLE_ID = "denyRoleId";
	public static final String DENY_ROLE_ID_VALUE = "denyRoleIdValue";
	public static final String DESCRIPTION = "description";
	public static final String DOC_REVISION = "docRevision";
	public static final String DOC_STATUS = "docStatus";
	public static final String DOC_VERSION = "docVersion";
	public static final String DOMAIN_ID = "domainId";
	public static final String EDITING_STATUS = "editingStatus";
	public static final String EMAIL = "email";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String FAX = "fax";
	public static final String FIELD_ID = "fieldId";
	public static final String FIRST_NAME = "firstName";
	public static final String FILE_ID = "fileId";
	public static final String GROUP_MEMBERS = "groupMembers";
	public static final String GRANT_ROLE_ID = "grantRoleId";
	public static final String GRANT_ROLE_ID_VALUE = "grantRoleIdValue";
	public static final String HUB_DOMAIN_ID = "hubDomainId";
	public static final String HCL_FULL_LINEAGE = "hclFullLineage";
	public static final String HCL_HEADER_NODE = "hclHeaderNode";
	public static final String HCL_ID = "hclId";
	public static final String HCL_NODE_ID = "hclNodeId";
	public static final String HCL_NODE_CODE = "hclNodeCode";
	public static final String HCL_TYPE_ID = "hclTypeId";
	public static final String HCL_TYPE_LEVEL_ID = "hclTypeLevelId";
	public static final String HCL_TYPE_NAME = "hclTypeName";
	public static final String HCL_LEVEL_NAME = "hclLevelName";
	public static final String ID = "id";
	public static final String IMAGE_TYPE_ID = "imageTypeId";
	public static final String IMAGE_TYPE_ID_VALUE = "imageTypeIdValue";
	public static final String INTEGRATION_NOTE = "integrationNote";
	public static final String INTEGRATION_SOURCE = "integrationSource";
	public static final String INTEGRATION_STATUS = "integrationStatus";
	public static final String INTERNAL_SEQ_NO = "internalSeqNo";
	public static final String IS_FOR_REFERENCE = "isForReference";
	public static final String IS_LATEST = "isLatest";
	public static final String ITEM_ENTITY_NAME = "itemEntityName";
	public static final String ITEM_ID = "itemId";
	public static final String ITEM_REVISION = "itemRevision";
	public static final String KEY = "key";
	public static final String LANGUAGE = "language";
	public static final String LANGUAGE_NAME = "languageName";
	public static final String LAST_NAME = "lastName";
	public static final String LOGIN_ID = "loginId";
	public static final String MEMBER_HCL_NODES = "memberHclNodes";
	public static final String MEMBER_OF_ID = "memberOfId";
	public static final String MEMBER_OF_ID_VALUE = "memberOfIdValue";
	public static final String MEMBER_ROLES = "memberRoles";
	public static final String MOBILE = "mobile";
	public static final String OPERATION = "operation";
	public static final String PASSWORD = "password";
	public static final String PASSWORD_MODIFIED = "passwordModified";
	public static final String PASSWORD_MODIFIED_DATE = "passwordModifiedDate";
	public static final String PARENT_ATTRIBUTE = "parentAttribute";
	public static final String PARENT_ID = "parentId";	
	public static final String PATH = "path";
	public static final String PHONE = "phone";
	public static final String REF_NO = "refNo";
	public static final String REF_VALUE = "refValue";
	/**
	 * REG_IP and REG_IPS differ by one letter, "regIp" against "regIps", so a slip between the two
	 * constants silently selects the other key.
	 */
	public static final String REG_IP = "regIp";
	public static final String REG_IPS = "regIps";
	public static final String REG_TIME = "regTime";
	public static final String REVISION = "revision";
	public static final String SEND_EMAIL = "sendEmail";
	public static final String SIGNATURE_FILE_ID = "signatureFileId";
	public static final String STATUS = "status";
	public static final String TIME_ZONE = "timeZone";
	public static final String TIME_ZONE_NAME = "timeZoneName";
	public static final String TRACKING_LEVEL = "trackingLevel";
	public static final String TYPE = "type";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATE_USER_NAME = "updateUserName";
	public static final String UPDATED_ON = "updatedOn";
	public static final String USER_ID = "userId";
	public static final String USER_NAME = "userName";
	public static final String VALUE = "value";
	public static final String VALUE_AFTER = "valueAfter";
	public static final String VALUE_BEFORE = "valueBefore";
	public static final String VERSION = "version";
		
	// Attribute Name
	public static final String USER_ATTRIBUTE = "userAttribute";
	/**
	 * Attribute names are the entity names above with a lower-case first letter, for example
	 * USER_IMAGE holds "userImage" while ENTITY_NAME_USER_IMAGE holds "UserImage"; because String
	 * equality is case sensitive the two never match, so use the constant for the kind of name the
	 * caller expects.
	 */
	public static final String USER_ATTACHMENT = "userAttachment";
	public static final String USER_HC = "userHc";
	public static final String USER_IMAGE = "userImage";
	public static final String USER_PASSWORD = "userPassword";
	
	/**
	 * Adds nothing to EntityConstants.DocStatus, so User.DocStatus and the matching interfaces of
	 * the other modules expose the same inherited names, though each is its own type.
	 */
	public interface DocStatus extends EntityConstants.DocStatus {
	}

	public interface EditingStatus extends EntityConstants.EditingStatus {
	}

	/**
	 * Declares no constants and extends nothing, so no workflow status name is reachable through
	 * it.
	 */
	public interface WorkflowStatus {
	}
	
}
