/*
 * Shared string constants naming attributes of custom field definitions, of the kind passed as
 * attrKey to CustomFieldDefManager.getCustomFieldDefItemAttr.
 */
package com.core.cbx.data.def;

public class CustomFieldDefConstants 
{
    public static final String ATTR_BOOK_NAME = "bookName";
    public static final String ATTR_MATCH_DATE_FIELD_ID = "matchDateFieldId";
    
    public static final String ATTR_CASCADE = "cascade";
    public static final String ATTR_CASCADE_EXPRESSION = "cascadeExpression";
    
    public static final String ATTR_HCL_DATA = "hclData";
    
    public static final String ATTR_DISABLE_SSL = "disableSsl";
}
