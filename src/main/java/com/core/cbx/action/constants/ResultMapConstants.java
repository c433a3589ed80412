/*
 * Key names and return-code strings for the result map passed to a view, collected as constants in
 * a class that cannot be instantiated.
 */
package com.core.cbx.action.constants;

/**
 * Constants for result map to view.
 */
public final class ResultMapConstants {
    
    public static final String KEY_RESULT = "result";
    
    public static final String KEY_DOC_LOCK = "docLock";
    
    public static final String KEY_DOC_ENTITY = "docEntity";
    
    public static final String KEY_SEARCHVIEW_ENTITY = "searchViewEntity";
    
    public static final String KEY_VIEW_DEFINITION = "viewDefinition";
    
    public static final String KEY_ADVANCED_SEARCH_DEFINITION = "advancedSearchDefinition";
    
    public static final String KEY_RESULT_SET = "resultSet";
    
    public static final String KEY_SEARCH_TOKEN = "searchToken";
    
    public static final String KEY_VALIDATION_ERROR = "validationError";
    
    /**
     * The return-code values below are numeric strings ("0" to "3"), so compare them with equals,
     * not as integers.
     */
    public static final String KEY_RETURN_CODE = "RETURN_CODE";
    
    public static final String CODE_SUCCESS = "0";
    
    public static final String CODE_FAIL_LOCK = "1";
    
    public static final String CODE_NOT_LATEST_REVISION = "2";
    
    public static final String CODE_NOT_MATCH_DOC_ID = "3";
    
    /**
     * Creates a new {@link ResultMapConstants} object.
     */
    private ResultMapConstants() {
    }
    
}
