/*
 * Declares compile-time String constants for the relatedDoc module. These cover the module id, two
 * entity names and the field keys those entities use. Nested status interfaces reuse the shared
 * entity status constants. Every field is public, static and final, so javac copies each value
 * into the classes that use it, and changing a value means recompiling those callers. The
 * interface has no methods. Code either qualifies a constant, as in RelatedDoc.FILTERS, or
 * implements the interface to use the names unqualified.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface RelatedDoc {
	/**
	 * MODULE_ID holds the module name, not the string "moduleId". System declares a constant of
	 * the same name whose value is the key "moduleId", so the two are not interchangeable even
	 * though their names match.
	 */
	public static final String MODULE_ID = "relatedDoc";
	public static final String ENTITY_NAME_RELATED_DOC_FILTER = "RelatedDocFilter";
	public static final String ENTITY_NAME_RELATED_DOC_PROFILE = "RelatedDocProfile";
	public static final String CONDITION_ID = "conditionId";
	public static final String CREATE_USER = "createUser";
	public static final String CREATED_ON = "createdOn";
	/**
	 * The custom slots come in numbered runs of seven for each of codelist, date, decimal, memo
	 * text, number and text. The custHcl run stops at five, so CUST_HCL6 and CUST_HCL7 do not
	 * exist, and code that loops over slot numbers needs a bound for each type.
	 */
	public static final String CUST_CODELIST1 = "custCodelist1";
	public static final String CUST_CODELIST2 = "custCodelist2";
	public static final String CUST_CODELIST3 = "custCodelist3";
	public static final String CUST_CODELIST4 = "custCodelist4";
	public static final String CUST_CODELIST5 = "custCodelist5";
	public static final String CUST_CODELIST6 = "custCodelist6";
	public static final String CUST_CODELIST7 = "custCodelist7";
	public static final String CUST_DATE1 = "custDate1";
	public static final String CUST_DATE2 = "custDate2";
	public static final String CUST_DATE3 = "custDate3";
	public static final String CUST_DATE4 = "custDate4";
	public static final String CUST_DATE5 = "custDate5";
	public static final String CUST_DATE6 = "custDate6";
	public static final String CUST_DATE7 = "custDate7";
	public static final String CUST_DECIMAL1 = "custDecimal1";
	public static final String CUST_DECIMAL2 = "custDecimal2";
	public static final String CUST_DECIMAL3 = "custDecimal3";
	public static final String CUST_DECIMAL4 = "custDecimal4";
	public static final String CUST_DECIMAL5 = "custDecimal5";
	public static final String CUST_DECIMAL6 = "custDecimal6";
	public static final String CUST_DECIMAL7 = "custDecimal7";
	public static final String CUST_HCL1 = "custHcl1";
	public static final String CUST_HCL2 = "custHcl2";
	public static final String CUST_HCL3 = "custHcl3";
	public static final String CUST_HCL4 = "custHcl4";
	public static final String CUST_HCL5 = "custHcl5";
	public static final String CUST_MEMO_TEXT1 = "custMemoText1";
	public static final String CUST_MEMO_TEXT2 = "custMemoText2";
	public static final String CUST_MEMO_TEXT3 = "custMemoText3";
	public static final String CUST_MEMO_TEXT4 = "custMemoText4";
	public static final String CUST_MEMO_TEXT5 = "custMemoText5";
	public static final String CUST_MEMO_TEXT6 = "custMemoText6";
	public static final String CUST_MEMO_TEXT7 = "custMemoText7";
	public static final String CUST_NUMBER1 = "custNumber1";
	public static final String CUST_NUMBER2 = "custNumber2";
	public static final String CUST_NUMBER3 = "custNumber3";
	public static final String CUST_NUMBER4 = "custNumber4";
	public static final String CUST_NUMBER5 = "custNumber5";
	public static final String CUST_NUMBER6 = "custNumber6";
	public static final String CUST_NUMBER7 = "custNumber7";
	public static final String CUST_TEXT1 = "custText1";
	public static final String CUST_TEXT2 = "custText2";
	public static final String CUST_TEXT3 = "custText3";
	public static final String CUST_TEXT4 = "custText4";
	public static final String CUST_TEXT5 = "custText5";
	public static final String CUST_TEXT6 = "custText6";
	public static final String CUST_TEXT7 = "custText7";
	/**
	 * DISABLED, IS_DEFAULT and STATUS are three separate keys with their own strings, so a check
	 * on one says nothing about the others.
	 */
	public static final String DISABLED = "disabled";
	public static final String DOC_STATUS = "docStatus";
	public static final String DOMAIN_ID = "domainId";
	public static final String EDITING_STATUS = "editingStatus";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String FILTERS = "filters";
	public static final String ID = "id";
	public static final String INTEGRATION_NOTE = "integrationNote";
	public static final String INTEGRATION_SOURCE = "integrationSource";
	public static final String INTEGRATION_STATUS = "integrationStatus";
	public static final String INTERNAL_SEQ_NO = "internalSeqNo";
	public static final String IS_DEFAULT = "isDefault";
	public static final String MODULE = "module";
	public static final String PARENT_ID = "parentId";
	public static final String REVISION = "revision";
	public static final String SEQUENCE = "sequence";
	public static final String STATUS = "status";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATED_ON = "updatedOn";
	public static final String VERSION = "version";
	public static final String VIEW_ID = "viewId";
	
	/**
	 * Adds no members of its own. RelatedDoc.EditingStatus.X resolves to the constant X inherited
	 * from EntityConstants.EditingStatus, so module code can name statuses through its own
	 * interface.
	 */
	public interface EditingStatus extends EntityConstants.EditingStatus {
	}
	
	/**
	 * Follows the same pattern as EditingStatus: an empty extension that exposes the
	 * EntityConstants.DocStatus values as RelatedDoc.DocStatus members.
	 */
	public interface DocStatus extends EntityConstants.DocStatus {
	}

	/**
	 * Declares nothing and extends nothing, so RelatedDoc.WorkflowStatus offers no constants to
	 * reference.
	 */
	public interface WorkflowStatus {
	}
	
}
