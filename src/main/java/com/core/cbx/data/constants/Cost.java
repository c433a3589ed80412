/*
 * Declares string constants for the cost module: the ENTITY_NAME_ fields hold entity names, the
 * others hold camel-case keys, and MODULE_ID holds the module id. As interface fields they are
 * implicitly public, static and final. Callers read them as Cost.X or by implementing Cost.
 * Because they are compile-time constants, the compiler copies their values into each class that
 * uses them, so a changed value reaches those classes only when they are recompiled.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface Cost {
	/**
	 * The entity names start with an uppercase letter, unlike the camel-case keys below, so a
	 * lookup that is case sensitive will not mix the two groups.
	 */
	String ENTITY_NAME_COST_ELEM = "CostElem";
	String ENTITY_NAME_COST_SHEET = "CostSheet";
	String ENTITY_NAME_COST_SHEET_HISTORY = "CostSheetHistory";
	String ALLOW_ADD_DELETE_ELEMENTS = "allowAddDeleteElements";
	String ALT_COST = "altCost";
	String ALT_CURRENCY = "altCurrency";
	String ALT_EX_RATE_FIXED = "altExRateFixed";
	String ALT_EX_RATE_SOURCE = "altExRateSource";
	String ALT_EX_RATE_SRC_VALUE = "altExRateSrcValue";
	String ANCHOR_DATE_FIELD_ID = "anchorDateFieldId";
	String BASE_ALT_COST = "baseAltCost";
	String BASE_COST = "baseCost";
	String BASIS_ID = "basisId";
	String CAL_ERROR = "calError";
	String COST = "cost";
	String COST_SHEET_NO = "costSheetNo";
	String COUNTRY_OF_DESTINATION = "countryOfDestination";
	String CREATE_USER = "createUser";
	String CREATED_ON = "createdOn";
	String CURRENCY = "currency";
	String CUST_ID = "custId";
	String DESCRIPTION = "description";
	String DOC_ID = "docId";
	String DOC_REVISION = "docRevision";
	String DOC_STATUS = "docStatus";
	String DOC_VERSION = "docVersion";
	String DOMAIN_ID = "domainId";
	String EDITING_STATUS = "editingStatus";
	String ELEMENTS = "elements";
	String ENTITY_VERSION = "entityVersion";
	String EX_RATE = "exRate";
	String EX_RATE_ANCHOR_DATE_FIELD_ID = "exRateAnchorDateFieldId";
	String EX_RATE_FIXED = "exRateFixed";
	String EX_RATE_SOURCE = "exRateSource";
	String FIELD_ID = "fieldId";
	String FINAL_DESTINATION = "finalDestination";
	String ID = "id";
	String IS_BASE_COST = "isBaseCost";
	String IS_EDITABLE = "isEditable";
	String IS_LATEST = "isLatest";
	String ITEM_ENTITY_NAME = "itemEntityName";
	String ITEM_ID = "itemId";
	String ITEM_REVISION = "itemRevision";
	String OPERATION = "operation";
	String ORIGINAL_COST = "originalCost";
	String PARENT_ID = "parentId";
	String PATH = "path";
	String PERCENTAGE = "percentage";
	String PORT_OF_DISCHARGE = "portOfDischarge";
	String REF_NO = "refNo";
	String REF_VALUE = "refValue";
	String REVISION = "revision";
	String SEQ_NO = "seqNo";
	String SHORT_DESCRIPTION = "shortDescription";
	String SOURCE = "source";
	String SOURCE_CURRENCY = "sourceCurrency";
	String SOURCE_TYPE = "sourceType";
	String SOURCE_VALUE = "sourceValue";
	String STATUS = "status";
	String SUBTOTAL_EXPRESSION = "subtotalExpression";
	String TEMPL_ELEMENT_ID = "templElementId";
	String TEMPL_NAME = "templName";
	String TEMPLATE_ID = "templateId";
	String TYPE = "type";
	String UPDATE_USER = "updateUser";
	String UPDATED_ON = "updatedOn";
	String VALUE_AFTER = "valueAfter";
	String VALUE_BEFORE = "valueBefore";
	String VERSION = "version";

	/**
	 * MODULE_ID has the same value as COST. An equality test against "cost" cannot tell which
	 * constant produced the string.
	 */
	String MODULE_ID = "cost";

	/**
	 * The empty body adds no members. Cost.DocStatus.X therefore resolves to constants inherited
	 * from EntityConstants.DocStatus, so the status values stay defined in one place.
	 */
	interface DocStatus extends EntityConstants.DocStatus {
	}

	interface EditingStatus extends EntityConstants.EditingStatus {
	}

	/**
	 * WorkflowStatus declares no members, so any name referenced through Cost.WorkflowStatus fails
	 * to compile.
	 */
	interface WorkflowStatus {

	}

}
