/*
 * Declares the string keys for the query count cache entity and its module id. Unlike five of the
 * other constant interfaces here, it has no history entity. Besides id, status, createUser and
 * updatedOn it has count, userId, workingDomainId and naviEntryId, plus a block of numbered custom
 * keys. Every value is a compile-time constant inlined into callers.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * Constants for QUERY_COUNT_CACHE, including module name, entity names and field names
 * 
 */
public interface QueryCountCache {

  /**
   * Re-exports EntityConstants.DocStatus as QueryCountCache.DocStatus with no additions.
   */
  public interface DocStatus extends EntityConstants.DocStatus {
  }

  /**
   * Same re-export for EditingStatus.
   */
  public interface EditingStatus extends EntityConstants.EditingStatus {
  }

  /**
   * Not used yet
   */
  public interface WorkflowStatus {
  }

  public static final String ENTITY_NAME_QUERY_COUNT_CACHE = "QueryCountCache";

  /**
   * Keys run in ascending order of string value: count sorts before createUser, and createdOn
   * before custCodelist1 because 'r' sorts before 'u'.
   */
  public static final String COUNT = "count";
  public static final String CREATE_USER = "createUser";
  public static final String CREATED_ON = "createdOn";
  /**
   * Custom keys follow the pattern cust plus type plus index. There are seven each for Codelist,
   * Date, Decimal, MemoText, Number and Text, and five for Hcl, giving 6 × 7 + 5 = 47 keys. Each
   * must be declared by hand.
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
  /**
   * Hcl stops at index 5, two short of the other custom types, so custHcl6 and custHcl7 do not
   * exist here.
   */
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
  public static final String DOC_STATUS = "docStatus";
  public static final String DOMAIN_ID = "domainId";
  public static final String EDITING_STATUS = "editingStatus";
  public static final String ENTITY_VERSION = "entityVersion";
  public static final String ID = "id";
  public static final String INTEGRATION_NOTE = "integrationNote";
  public static final String INTEGRATION_SOURCE = "integrationSource";
  public static final String INTEGRATION_STATUS = "integrationStatus";
  /**
   * Same string as Navi.NAVI_ENTRY_ID. The two constants are separate declarations, so changing
   * one leaves the other untouched.
   */
  public static final String NAVI_ENTRY_ID = "naviEntryId";
  public static final String REVISION = "revision";
  public static final String STATUS = "status";
  public static final String UPDATE_USER = "updateUser";
  public static final String UPDATED_ON = "updatedOn";
  public static final String USER_ID = "userId";
  public static final String VERSION = "version";
  public static final String WORKING_DOMAIN_ID = "workingDomainId";

  /**
   * Lower camelCase module id, distinct from the entity name "QueryCountCache".
   */
  public static final String MODULE_ID = "queryCountCache";

}
