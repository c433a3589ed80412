/*
 * Declares string constants for the cpm module, laid out like Cost and CostTempl. The ENTITY_NAME_
 * fields hold entity names, the other fields hold camel-case keys, and MODULE_ID holds "cpm".
 * Several names are shared with the other constant interfaces, such as ID, STATUS and DocStatus. A
 * class that implements more than one of these interfaces must qualify those names, or the
 * reference is ambiguous.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface Cpm {
	String ENTITY_NAME_CPM_CHANGE_EVENT_SEND_HISTORY = "CpmChangeEventSendHistory";
	String ENTITY_NAME_CPM_DOC = "CpmDoc";
	String ENTITY_NAME_CPM_DOC_HISTORY = "CpmDocHistory";
	String ENTITY_NAME_CPM_NOTIFICATION = "CpmNotification";
	String ANCHOR_DATE_FIELD_ID = "anchorDateFieldId";
	String APPLIED_LEVEL = "appliedLevel";
	String CPM_NOTIFICATIONS = "cpmNotifications";
	String CPM_TASK_ID = "cpmTaskId";
	String CPM_TASKS = "cpmTasks";
	String CPM_TEMPL_ID = "cpmTemplId";
	String CPM_TEMPL_TYPE = "cpmTemplType";
	String CREATE_USER = "createUser";
	String CREATE_USER_NAME = "createUserName";
	String CREATED_ON = "createdOn";
	String DATE_TO_ALERT = "dateToAlert";
	String DOC_ID = "docId";
	String DOC_REF_NO = "docRefNo";
	String DOC_REVISION = "docRevision";
	String DOC_STATUS = "docStatus";
	String DOC_VERSION = "docVersion";
	String DOMAIN_ID = "domainId";
	String EDITING_STATUS = "editingStatus";
	String ENTITY_VERSION = "entityVersion";
	String FIELD_ID = "fieldId";
	String HUB_DOMAIN_ID = "hubDomainId";
	String ID = "id";
	String INTEGRATION_NOTE = "integrationNote";
	String INTEGRATION_SOURCE = "integrationSource";
	String INTEGRATION_STATUS = "integrationStatus";
	String INTERNAL_SEQ_NO = "internalSeqNo";
	String IS_FOR_REFERENCE = "isForReference";
	String IS_LATEST = "isLatest";
	String ITEM_ENTITY_NAME = "itemEntityName";
	String ITEM_ID = "itemId";
	String ITEM_REVISION = "itemRevision";
	/**
	 * MODULE holds "module" while MODULE_ID holds "cpm". They are separate constants, not aliases,
	 * so swapping one for the other changes the string that is used.
	 */
	String MODULE = "module";
	String NOTIFICATION_PROFILES = "notificationProfiles";
	String NOTIFICATION_PROFILES_VALUE = "notificationProfilesValue";
	String OPERATION = "operation";
	String PARENT_ID = "parentId";
	String PATH = "path";
	String REF_DOC_ID = "refDocId";
	String REF_ENTITY_NAME = "refEntityName";
	String REF_VALUE = "refValue";
	String REVISION = "revision";
	String STATUS = "status";
	String TRACKING_LEVEL = "trackingLevel";
	String TYPE = "type";
	String UPDATE_USER = "updateUser";
	String UPDATE_USER_NAME = "updateUserName";
	String UPDATED_ON = "updatedOn";
	String VALUE_AFTER = "valueAfter";
	String VALUE_BEFORE = "valueBefore";
	String VERSION = "version";

	String MODULE_ID = "cpm";

	//not be using this ever
	@Deprecated
	String IS_ARCHIVED = "isArchived";

	/**
	 * The empty bodies only re-expose the constants of EntityConstants.DocStatus and
	 * EntityConstants.EditingStatus under the Cpm name.
	 */
	interface DocStatus extends EntityConstants.DocStatus {
	}

	interface EditingStatus extends EntityConstants.EditingStatus {
	}

	/**
	 * WorkflowStatus is empty, so it gives callers nothing to reference.
	 */
	interface WorkflowStatus {

	}
}
