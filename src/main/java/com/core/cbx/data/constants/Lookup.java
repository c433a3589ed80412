/*
 * Defines string constants for the Lookup, LookupBook and LookupBookHistory entities: their names,
 * one merged list of property keys and a module id. Status constants are inherited via nested
 * interfaces from EntityConstants, and WorkflowStatus adds none. There are no methods or state.
 * The fields are compile-time constants inlined into callers, so callers must be recompiled to see
 * a changed value.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * Property constants for Lookup entity.
 *
 */
public interface Lookup {
	
	/**
	 * Adds nothing beyond the constants of EntityConstants.EditingStatus.
	 */
	public interface EditingStatus extends EntityConstants.EditingStatus {
	}
	
	public interface DocStatus extends EntityConstants.DocStatus {
	}
	
	/**
	 * Empty, so Lookup.WorkflowStatus carries no constants.
	 */
	public interface WorkflowStatus {
	}

	/**
	 * The three entity names are capitalized and distinct from the camelCase keys such as LOOKUPS
	 * ("lookups").
	 */
	public static final String ENTITY_NAME_LOOKUP = "Lookup";
	public static final String ENTITY_NAME_LOOKUP_BOOK = "LookupBook";
	public static final String ENTITY_NAME_LOOKUP_BOOK_HISTORY = "LookupBookHistory";
	
	public static final String CREATE_USER = "createUser";
	public static final String CREATED_ON = "createdOn";
	/**
	 * The cust slots here run one to ten for date, decimal, number and text, with no codelist, hcl
	 * or memo-text slots. In ASCII order of values, custDate10 follows custDate1, which is its
	 * prefix, and comes before custDate2, because comparison stops at the first differing
	 * character, 1 against 2.
	 */
	public static final String CUST_DATE1 = "custDate1";
	public static final String CUST_DATE10 = "custDate10";
	public static final String CUST_DATE2 = "custDate2";
	public static final String CUST_DATE3 = "custDate3";
	public static final String CUST_DATE4 = "custDate4";
	public static final String CUST_DATE5 = "custDate5";
	public static final String CUST_DATE6 = "custDate6";
	public static final String CUST_DATE7 = "custDate7";
	public static final String CUST_DATE8 = "custDate8";
	public static final String CUST_DATE9 = "custDate9";
	public static final String CUST_DECIMAL1 = "custDecimal1";
	public static final String CUST_DECIMAL10 = "custDecimal10";
	public static final String CUST_DECIMAL2 = "custDecimal2";
	public static final String CUST_DECIMAL3 = "custDecimal3";
	public static final String CUST_DECIMAL4 = "custDecimal4";
	public static final String CUST_DECIMAL5 = "custDecimal5";
	public static final String CUST_DECIMAL6 = "custDecimal6";
	public static final String CUST_DECIMAL7 = "custDecimal7";
	public static final String CUST_DECIMAL8 = "custDecimal8";
	public static final String CUST_DECIMAL9 = "custDecimal9";
	public static final String CUST_NUMBER1 = "custNumber1";
	public static final String CUST_NUMBER10 = "custNumber10";
	public static final String CUST_NUMBER2 = "custNumber2";
	public static final String CUST_NUMBER3 = "custNumber3";
	public static final String CUST_NUMBER4 = "custNumber4";
	public static final String CUST_NUMBER5 = "custNumber5";
	public static final String CUST_NUMBER6 = "custNumber6";
	public static final String CUST_NUMBER7 = "custNumber7";
	public static final String CUST_NUMBER8 = "custNumber8";
	public static final String CUST_NUMBER9 = "custNumber9";
	public static final String CUST_TEXT1 = "custText1";
	public static final String CUST_TEXT10 = "custText10";
	public static final String CUST_TEXT2 = "custText2";
	public static final String CUST_TEXT3 = "custText3";
	public static final String CUST_TEXT4 = "custText4";
	public static final String CUST_TEXT5 = "custText5";
	public static final String CUST_TEXT6 = "custText6";
	public static final String CUST_TEXT7 = "custText7";
	public static final String CUST_TEXT8 = "custText8";
	public static final String CUST_TEXT9 = "custText9";
	/**
	 * "dataListTypeId" differs from HclType.DATA_LIST_TYPE ("dataListType"), so the two keys do
	 * not match.
	 */
	public static final String DATA_LIST_TYPE_ID = "dataListTypeId";
	public static final String DESCRIPTION = "description";
	public static final String DISABLED = "disabled";
	public static final String DOC_REVISION = "docRevision";
	public static final String DOC_STATUS = "docStatus";
	public static final String DOC_VERSION = "docVersion";
	public static final String DOMAIN_ID = "domainId";
	public static final String EDITING_STATUS = "editingStatus";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String FIELD_ID = "fieldId";
	public static final String HUB_DOMAIN_ID = "hubDomainId";
	/**
	 * ID and the other keys shared with sibling interfaces become ambiguous if a class implements
	 * two of them and uses the simple name; qualify it as Lookup.ID.
	 */
	public static final String ID = "id";
	public static final String INTEGRATION_NOTE = "integrationNote";
	public static final String INTEGRATION_SOURCE = "integrationSource";
	public static final String INTEGRATION_STATUS = "integrationStatus";
	public static final String INTERNAL_SEQ_NO = "internalSeqNo";
	public static final String IS_FOR_REFERENCE = "isForReference";
	public static final String IS_LATEST = "isLatest";
	public static final String ITEM_ENTITY_NAME = "itemEntityName";
	public static final String ITEM_ID = "itemId";
	public static final String ITEM_REVISION = "itemRevision";
	public static final String LOOKUPS = "lookups";
	public static final String NAME = "name";
	public static final String OPERATION = "operation";
	public static final String PARENT_ID = "parentId";
	public static final String PATH = "path";
	public static final String REF_NO = "refNo";
	public static final String REF_VALUE = "refValue";
	public static final String REVISION = "revision";
	public static final String STATUS = "status";
	public static final String SYS_REF_NO = "sysRefNo";
	public static final String TYPE = "type";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATED_ON = "updatedOn";
	public static final String VALUE_AFTER = "valueAfter";
	public static final String VALUE_BEFORE = "valueBefore";
	public static final String VERSION = "version";

	/**
	 * "lookup" is lowercase and differs from ENTITY_NAME_LOOKUP ("Lookup") under case-sensitive
	 * comparison.
	 */
	public static final String MODULE_ID = "lookup";
}
