/*
 * Supplies string constants for the HistoryDef and HistoryDefItem entities: their entity names,
 * their property keys and a module id. Status constants come from EntityConstants through the
 * nested interfaces. There is no behaviour, only inlined compile-time values.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * Property constants for History entity.
 *
 */
public interface History {
	
	/**
	 * Re-exposes EntityConstants.EditingStatus under History with no additions.
	 */
	public interface EditingStatus extends EntityConstants.EditingStatus {
	}
	
	public interface DocStatus extends EntityConstants.DocStatus {
	}
	
	public interface WorkflowStatus {
	}

	/**
	 * No entity here is named plain "History". The entity names are HistoryDef and HistoryDefItem,
	 * while MODULE_ID below is lowercase "history".
	 */
	public static final String ENTITY_NAME_HISTORY_DEF = "HistoryDef";
	public static final String ENTITY_NAME_HISTORY_DEF_ITEM = "HistoryDefItem";
	
	public static final String APPLY_ENTITY = "applyEntity";
	public static final String CREATE_USER = "createUser";
	public static final String CREATED_ON = "createdOn";
	public static final String DETAIL_RENDERER_CLASS = "detailRendererClass";
	public static final String DETAIL_RENDERER_PARAM = "detailRendererParam";
	public static final String DOC_STATUS = "docStatus";
	public static final String DOMAIN_ID = "domainId";
	public static final String EDITING_STATUS = "editingStatus";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String FIELD_ID = "fieldId";
	public static final String GENERATED = "generated";
	public static final String HISTORY_ITEM = "historyItem";
	public static final String HUB_DOMAIN_ID = "hubDomainId";
	public static final String ID = "id";
	public static final String INTEGRATION_NOTE = "integrationNote";
	public static final String INTEGRATION_SOURCE = "integrationSource";
	public static final String INTEGRATION_STATUS = "integrationStatus";
	public static final String INTERNAL_SEQ_NO = "internalSeqNo";
	public static final String IS_FOR_REFERENCE = "isForReference";
	public static final String LINE_NO = "lineNo";
	public static final String PARENT_ID = "parentId";
	public static final String PATH_RENDERER_CLASS = "pathRendererClass";
	public static final String PATH_RENDERER_PARAM = "pathRendererParam";
	public static final String REVISION = "revision";
	public static final String STATUS = "status";
	public static final String TRACKING_LEVEL = "trackingLevel";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATED_ON = "updatedOn";
	public static final String VERSION = "version";

	/**
	 * Lowercase "history" is not equal to any entity name above, since String comparison is
	 * case-sensitive.
	 */
	public static final String MODULE_ID = "history";
}
