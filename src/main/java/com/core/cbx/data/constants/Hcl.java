/*
 * Defines string constants for the Hcl entity and for the HclHistory, HclNode and MemberHclNode
 * entities: their entity names, a single list of property keys shared across them, and the module
 * id. Status constants are not declared here but inherited through the nested interfaces from
 * EntityConstants. There are no methods or state; the values matter only as strings, so renaming a
 * constant is harmless while changing a value changes the key itself. Being compile-time
 * constants, the values are inlined into callers and need a recompile of those callers to change.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * Property constants for Hcl entity.
 *
 */
public interface Hcl {
	
	/**
	 * Hcl.EditingStatus and the same-named interfaces in sibling constant files extend one parent,
	 * so a constant reached through any of them is the very same inherited field.
	 */
	public interface EditingStatus extends EntityConstants.EditingStatus {
	}
	
	public interface DocStatus extends EntityConstants.DocStatus {
	}
	
	/**
	 * Empty and without a parent, so Hcl.WorkflowStatus offers no constants.
	 */
	public interface WorkflowStatus {
	}

	/**
	 * Entity names are capitalized while property keys are camelCase, so similar pairs differ:
	 * ENTITY_NAME_HCL_NODE is "HclNode" but HCL_NODES is "hclNodes".
	 */
	public static final String ENTITY_NAME_HCL = "Hcl";
	public static final String ENTITY_NAME_HCL_HISTORY = "HclHistory";
	public static final String ENTITY_NAME_HCL_NODE = "HclNode";
	public static final String ENTITY_NAME_MEMBER_HCL_NODE = "MemberHclNode";
	
	/**
	 * The cust keys come as numbered slots, seven each for codelist, date, decimal, memo text,
	 * number and text, and five for hcl. Nothing in this interface gives a slot number a meaning.
	 */
	public static final String CODE = "code";
	public static final String CREATE_USER = "createUser";
	public static final String CREATED_ON = "createdOn";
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
	public static final String DESCRIPTION = "description";
	public static final String DISABLED = "disabled";
	public static final String DOC_REVISION = "docRevision";
	public static final String DOC_STATUS = "docStatus";
	public static final String DOC_VERSION = "docVersion";
	public static final String DOMAIN_ID = "domainId";
	public static final String EDITING_STATUS = "editingStatus";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String FIELD_ID = "fieldId";
	public static final String FULL_LINEAGE = "fullLineage";
	public static final String HCL_ID = "hclId";
	public static final String HCL_NODE_ID = "hclNodeId";
	public static final String HCL_NODES = "hclNodes";
	public static final String HCL_TYPE = "hclType";
	public static final String HCL_TYPE_ID = "hclTypeId";
	public static final String HUB_DOMAIN_ID = "hubDomainId";
	/**
	 * ID and the other common keys repeat strings that sibling interfaces such as Group also
	 * declare. A class implementing two of these interfaces and naming ID unqualified fails to
	 * compile as ambiguous, so qualify it as Hcl.ID.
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
	public static final String LINEAGE = "lineage";
	public static final String MEMBER_ID = "memberId";
	public static final String MEMBER_TYPE = "memberType";
	public static final String NAME = "name";
	public static final String NODE_LEVEL = "nodeLevel";
	public static final String OPERATION = "operation";
	public static final String PARENT_ID = "parentId";
	public static final String PATH = "path";
	public static final String REF_NO = "refNo";
	public static final String REF_VALUE = "refValue";
	public static final String REVISION = "revision";
	public static final String SEQ = "seq";
	public static final String STATUS = "status";
	public static final String SYS_REF_NO = "sysRefNo";
	public static final String TYPE = "type";
	public static final String TYPE_LEVEL = "typeLevel";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATED_ON = "updatedOn";
	public static final String VALUE_AFTER = "valueAfter";
	public static final String VALUE_BEFORE = "valueBefore";
	public static final String VERSION = "version";

	/**
	 * "hcl" differs from ENTITY_NAME_HCL only by case, and String.equals is case-sensitive, so the
	 * two values are not interchangeable.
	 */
	public static final String MODULE_ID = "hcl";
}
