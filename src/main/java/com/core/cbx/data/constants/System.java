/*
 * Declares String constants shared by system-level entities: fourteen entity names and the field
 * keys they use, plus nested status interfaces that reuse the shared entity status constants. The
 * interface is named System, so any code in this package that writes System, and any file that
 * imports this type by name, resolves it to this interface instead of java.lang.System. Such code
 * must write java.lang.System to reach the JVM class. All fields are compile-time constants that
 * are copied into callers.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface System {
	public static final String ENTITY_NAME_COST_CUSTOM_SRC_RETRIEVER = "CostCustomSrcRetriever";
	public static final String ENTITY_NAME_DOC_READ_MARK = "DocReadMark";
	public static final String ENTITY_NAME_DOC_RELATED_PARTY = "DocRelatedParty";
	public static final String ENTITY_NAME_DOC_UNIT = "DocUnit";
	public static final String ENTITY_NAME_FIELD_PATH = "FieldPath";
	public static final String ENTITY_NAME_FIELD_PATH_ATTR = "FieldPathAttr";
	public static final String ENTITY_NAME_LOGIN_FAILED = "LoginFailed";
	public static final String ENTITY_NAME_MODULE_NAVI_MAP = "ModuleNaviMap";
	public static final String ENTITY_NAME_NAVI_DEFAULT = "NaviDefault";
	public static final String ENTITY_NAME_REPORTING_TRANSACTION = "ReportingTransaction";
	public static final String ENTITY_NAME_SEQ_DEF = "SeqDef";
	/**
	 * UITracking keeps UI in capitals, so its value is not a plain PascalCase form of the constant
	 * name. Copy the exact string rather than deriving it when matching against it.
	 */
	public static final String ENTITY_NAME_UI_TRACKING = "UITracking";
	public static final String ENTITY_NAME_UNIFY_HISTORY = "UnifyHistory";
	public static final String ENTITY_NAME_USER_NAVI_DEFAULT = "UserNaviDefault";
	public static final String ACTION_ID = "actionId";
	public static final String CACHE_SIZE = "cacheSize";
	public static final String CHANGE_TYPE = "changeType";
	public static final String CLASS_FILE = "classFile";
	public static final String CLASS_PATH = "classPath";
	public static final String CLIENT_ADDRESS = "clientAddress";
	public static final String CREATE_USER = "createUser";
	public static final String CREATE_USER_NAME = "createUserName";
	/**
	 * CREATED_BY and CREATE_USER are different keys, as are CREATE_USER_NAME and USERNAME. Pick
	 * the exact constant the entity in question uses.
	 */
	public static final String CREATED_BY = "createdBy";
	public static final String CREATED_ON = "createdOn";
	public static final String CURRENT_ROLE = "currentRole";
	public static final String CYCLE = "cycle";
	public static final String CYCLE_STARTED_ON = "cycleStartedOn";
	public static final String DEFAULT_NAVI_ENTRY_ID = "defaultNaviEntryId";
	public static final String DESCRIPTION = "description";
	public static final String DOC_ENTITY_NAME = "docEntityName";
	public static final String DOC_ENTITY_VERSION = "docEntityVersion";
	public static final String DOC_FIELD_ID = "docFieldId";
	public static final String DOC_ID = "docId";
	public static final String DOC_REF_NO = "docRefNo";
	public static final String DOC_REVISION = "docRevision";
	public static final String DOC_VERSION = "docVersion";
	/**
	 * DOMAIN_ID and HUB_DOMAIN_ID are distinct strings, so use the one that matches the field
	 * actually being read.
	 */
	public static final String DOMAIN_ID = "domainId";
	public static final String ENTITY_NAME = "entityName";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String EXECUTE_TIME = "executeTime";
	public static final String FIELD_ID = "fieldId";
	public static final String FIELD_PATH_ATTR = "fieldPathAttr";
	public static final String FORM_ID = "formId";
	public static final String FORM_VERSION = "formVersion";
	public static final String HUB_DOMAIN_ID = "hubDomainId";
	public static final String ID = "id";
	public static final String INCREMENT_BY = "incrementBy";
	public static final String INTERNAL_SEQ_NO = "internalSeqNo";
	public static final String IS_FOR_REFERENCE = "isForReference";
	public static final String ITEM_ENTITY_NAME = "itemEntityName";
	public static final String ITEM_ID = "itemId";
	public static final String ITEM_REVISION = "itemRevision";
	public static final String KEY = "key";
	public static final String LABEL_KEY = "labelKey";
	public static final String LAST_READ_TIME = "lastReadTime";
	public static final String LOGIN_FAILED_ON = "loginFailedOn";
	public static final String MAX_VALUE = "maxValue";
	public static final String MODULE = "module";
	/**
	 * Here MODULE_ID is the field key "moduleId". In RelatedDoc, Role and the other module
	 * interfaces of this package, MODULE_ID holds a module name, so the same constant name means
	 * different things depending on its qualifier.
	 */
	public static final String MODULE_ID = "moduleId";
	public static final String NAME = "name";
	public static final String NAVI_ENTRY_ID = "naviEntryId";
	public static final String NAVI_ID = "naviId";
	public static final String NAVI_MODULE_ID = "naviModuleId";
	public static final String NAVI_REGION = "naviRegion";
	public static final String NAVI_TYPE = "naviType";
	public static final String NEXT_VAL = "nextVal";
	public static final String OPERATION = "operation";
	public static final String PARENT_ID = "parentId";
	public static final String PARTY_TYPE = "partyType";
	public static final String PATH = "path";
	public static final String REF_ENTITY_NAME = "refEntityName";
	public static final String REF_VALUE = "refValue";
	public static final String REVISION = "revision";
	public static final String SEQ_ID = "seqId";
	public static final String SESSION_ID = "sessionId";
	public static final String START_WITH = "startWith";
	public static final String TARGET_ENTITY_NAME = "targetEntityName";
	public static final String TARGET_ID = "targetId";
	public static final String TARGET_MODULE = "targetModule";
	public static final String TARGET_REVISION = "targetRevision";
	public static final String TRACKED_ON = "trackedOn";
	public static final String TYPE = "type";
	public static final String UI_PATH = "uiPath";
	public static final String UNIT_ID = "unitId";
	public static final String UPDATED_ON = "updatedOn";
	public static final String USER_ID = "userId";
	public static final String USERNAME = "username";
	public static final String VALUE = "value";
	public static final String VALUE_AFTER = "valueAfter";
	public static final String VALUE_BEFORE = "valueBefore";
	/**
	 * X_PATH maps to "xPath", with a lower-case x followed by a capital P.
	 */
	public static final String X_PATH = "xPath";

	/**
	 * Inherits the EntityConstants.EditingStatus values and adds none. DocStatus below does the
	 * same, and WorkflowStatus further down is empty.
	 */
	public interface EditingStatus extends EntityConstants.EditingStatus {
	}

	public interface DocStatus extends EntityConstants.DocStatus {
	}

	public interface WorkflowStatus {
	}
}
