/*
 * Declares string constants for the cost template module, laid out like Cost: ENTITY_NAME_ names,
 * camel-case keys and a MODULE_ID. Many field names here also appear in Cost, and so do the nested
 * DocStatus, EditingStatus and WorkflowStatus. A class that implements both interfaces must
 * qualify those shared names, such as CostTempl.CURRENCY, because a simple reference is ambiguous
 * and fails to compile. All fields are implicitly public, static and final.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface CostTempl {
	String ENTITY_NAME_COST_TEMPL = "CostTempl";
	String ENTITY_NAME_COST_TEMPL_BASIS = "CostTemplBasis";
	String ENTITY_NAME_COST_TEMPL_ELEM = "CostTemplElem";
	String ENTITY_NAME_COST_TEMPL_HISTORY = "CostTemplHistory";
	String ENTITY_NAME_COST_TEMPL_MATCH_RULE = "CostTemplMatchRule";
	String ALLOW_ADD_DELETE_ELEMENTS = "allowAddDeleteElements";
	String ALT_CURRENCY = "altCurrency";
	String ALT_EX_RATE_FIXED = "altExRateFixed";
	String ALT_EX_RATE_SOURCE = "altExRateSource";
	String ANCHOR_DATE_FIELD_ID = "anchorDateFieldId";
	String APPLY_TO = "applyTo";
	String BASIS = "basis";
	String BASIS_ID = "basisId";
	String BASIS_TYPE = "basisType";
	String CONDITION_ID = "conditionId";
	String CREATE_USER = "createUser";
	String CREATED_ON = "createdOn";
	String CURRENCY = "currency";
	String DESCRIPTION = "description";
	String DOC_REVISION = "docRevision";
	String DOC_STATUS = "docStatus";
	String DOC_VERSION = "docVersion";
	String DOMAIN_ID = "domainId";
	String EDITING_STATUS = "editingStatus";
	String ELEMENTS = "elements";
	String ENTITY_VERSION = "entityVersion";
	String EX_RATE_ANCHOR_DATE_FIELD_ID = "exRateAnchorDateFieldId";
	String EX_RATE_FIXED = "exRateFixed";
	String EX_RATE_SOURCE = "exRateSource";
	String FIELD_ID = "fieldId";
	String ID = "id";
	String INTERNAL_SEQ_NO = "internalSeqNo";
	String IS_BASE_COST = "isBaseCost";
	String IS_EDITABLE = "isEditable";
	String IS_LATEST = "isLatest";
	String ITEM_ENTITY_NAME = "itemEntityName";
	String ITEM_ID = "itemId";
	String ITEM_REVISION = "itemRevision";
	String NAME = "name";
	String OPERATION = "operation";
	String OPERATOR = "operator";
	String PARENT_ID = "parentId";
	String PATH = "path";
	String PRIORITY = "priority";
	String REF_NO = "refNo";
	String REF_VALUE = "refValue";
	String REVISION = "revision";
	String RULES = "rules";
	String SEQ_NO = "seqNo";
	String SOURCE = "source";
	String SOURCE_CURRENCY = "sourceCurrency";
	String SOURCE_TYPE = "sourceType";
	String SOURCE_VALUE = "sourceValue";
	String STATUS = "status";
	String SUBTOTAL_EXPRESSION = "subtotalExpression";
	String TYPE = "type";
	String UPDATE_USER = "updateUser";
	String UPDATED_ON = "updatedOn";
	String VALUE = "value";
	String VALUE_AFTER = "valueAfter";
	String VALUE_BEFORE = "valueBefore";
	String VERSION = "version";

	/**
	 * "costTempl" differs from ENTITY_NAME_COST_TEMPL only in the case of its first letter. A
	 * case-insensitive comparison therefore treats the module id and the entity name as equal.
	 */
	String MODULE_ID = "costTempl";

	/**
	 * Both status interfaces extend the same EntityConstants types that Cost uses and add no
	 * members. CostTempl.DocStatus and Cost.DocStatus therefore expose exactly the same constants.
	 */
	interface DocStatus extends EntityConstants.DocStatus {
	}

	interface EditingStatus extends EntityConstants.EditingStatus {
	}

	/**
	 * WorkflowStatus has no members, so nothing can be referenced through
	 * CostTempl.WorkflowStatus.
	 */
	interface WorkflowStatus {

	}
}
