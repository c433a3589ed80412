/*
 * Declares String constants for the systemFile module: its module id, the system file and history
 * entity names, and the field keys of both, including numbered custom slots. Nested status
 * interfaces reuse the shared entity status constants. Many keys repeat RelatedDoc's strings
 * exactly, but the two interfaces are unrelated types. A class that implements both would get a
 * compile error on any unqualified name they share.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface SystemFile {
	/**
	 * MODULE_ID holds the module name. It differs from the ENTITY_NAME_SYSTEM_FILE value only in
	 * the case of its first letter, systemFile against SystemFile, so a case-insensitive
	 * comparison would confuse the two.
	 */
	public static final String MODULE_ID = "systemFile";
	public static final String ENTITY_NAME_SYSTEM_FILE = "SystemFile";
	/**
	 * Both entity names share the single flat list of keys below. Nothing here records which key
	 * belongs to which entity.
	 */
	public static final String ENTITY_NAME_SYSTEM_FILE_HISTORY = "SystemFileHistory";
	public static final String CREATE_USER = "createUser";
	public static final String CREATED_ON = "createdOn";
	/**
	 * Custom keys follow a name plus slot number. Codelist, date, decimal, memo text, number and
	 * text each have slots 1 to 7, but custHcl has only 1 to 5, so code looping over slots must
	 * use a bound for each type.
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
	public static final String DESCRIPTION = "description";
	/**
	 * DOC_REVISION and DOC_VERSION are separate from REVISION, VERSION and ENTITY_VERSION. That
	 * gives five distinct version-like keys, each with its own string.
	 */
	public static final String DOC_REVISION = "docRevision";
	public static final String DOC_STATUS = "docStatus";
	public static final String DOC_VERSION = "docVersion";
	public static final String DOMAIN_ID = "domainId";
	public static final String EDITING_STATUS = "editingStatus";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String FIELD_ID = "fieldId";
	public static final String FILE = "file";
	/**
	 * FILE, FILE_NAME and FILE_TYPE are three separate keys whose constant names differ only by
	 * suffix.
	 */
	public static final String FILE_NAME = "fileName";
	public static final String FILE_TYPE = "fileType";
	public static final String HUB_DOMAIN_ID = "hubDomainId";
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
	public static final String OPERATION = "operation";
	public static final String PARENT_ID = "parentId";
	public static final String PATH = "path";
	/**
	 * REF_NO and SYS_REF_NO are distinct keys, as are ID, SYSTEM_FILE_ID, ITEM_ID and PARENT_ID.
	 */
	public static final String REF_NO = "refNo";
	public static final String REF_VALUE = "refValue";
	public static final String REVISION = "revision";
	public static final String STATUS = "status";
	public static final String SYS_REF_NO = "sysRefNo";
	public static final String SYSTEM_FILE_ID = "systemFileId";
	public static final String TYPE = "type";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATED_ON = "updatedOn";
	public static final String VALUE_AFTER = "valueAfter";
	public static final String VALUE_BEFORE = "valueBefore";
	public static final String VERSION = "version";

	/**
	 * An empty extension that exposes the EntityConstants.EditingStatus constants as
	 * SystemFile.EditingStatus members.
	 */
	public interface EditingStatus extends EntityConstants.EditingStatus {
	}

	/**
	 * Does the same as the interface above, but for EntityConstants.DocStatus.
	 */
	public interface DocStatus extends EntityConstants.DocStatus {
	}

	/**
	 * Declares no constants and extends nothing.
	 */
	public interface WorkflowStatus {
	}
}
