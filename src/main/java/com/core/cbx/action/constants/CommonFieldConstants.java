/*
 * Shared string keys for common document fields: three status keys, creator and updater audit
 * keys, revision and version, the reference number, and seven numbered custom slots of each of
 * four kinds. Because this is an interface, every field is implicitly public static final, so
 * classes can refer to these keys without creating an instance.
 */
package com.core.cbx.action.constants;

public interface CommonFieldConstants {
    
    /**
     * The key is the string value, not the constant name, so renaming a constant is harmless but
     * changing its value changes the key.
     */
    String STATUS = "status";
    String DOC_STATUS = "docStatus";
    String EDITTING_STATUS = "edittingStatus";
    
    /**
     * Audit keys come in pairs: the user (createUser, updateUser) and that user's display name
     * (createUserName, updateUserName).
     */
    String CREATE_USER = "createUser";
    String CREATE_USER_NAME = "createUserName";
    String CREATED_ON = "createdOn";
    String UPDATE_USER = "updateUser";
    String UPDATE_USER_NAME = "updateUserName";
    String UPDATED_ON = "updatedOn";
    String REVISION = "revision";
    String VERSION = "version";
    
    String REF_NO = "refNo";
    
    // custom field
    String CUST_DATE1 = "custDate1";
    /**
     * Each custom kind runs from suffix 1 to 7, so a slot numbered 8 or higher has no constant
     * here.
     */
    String CUST_DATE2 = "custDate2";
    String CUST_DATE3 = "custDate3";
    String CUST_DATE4 = "custDate4";
    String CUST_DATE5 = "custDate5";
    String CUST_DATE6 = "custDate6";
    String CUST_DATE7 = "custDate7";
    
    String CUST_DECIMAL1 = "custDecimal1";
    String CUST_DECIMAL2 = "custDecimal2";
    String CUST_DECIMAL3 = "custDecimal3";
    String CUST_DECIMAL4 = "custDecimal4";
    String CUST_DECIMAL5 = "custDecimal5";
    String CUST_DECIMAL6 = "custDecimal6";
    String CUST_DECIMAL7 = "custDecimal7";
    
    String CUST_NUMBER1 = "custNumber1";
    String CUST_NUMBER2 = "custNumber2";
    String CUST_NUMBER3 = "custNumber3";
    String CUST_NUMBER4 = "custNumber4";
    String CUST_NUMBER5 = "custNumber5";
    String CUST_NUMBER6 = "custNumber6";
    String CUST_NUMBER7 = "custNumber7";
    
    String CUST_TEXT1 = "custText1";
    String CUST_TEXT2 = "custText2";
    String CUST_TEXT3 = "custText3";
    String CUST_TEXT4 = "custText4";
    String CUST_TEXT5 = "custText5";
    String CUST_TEXT6 = "custText6";
    String CUST_TEXT7 = "custText7";
    
}
