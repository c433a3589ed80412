/*
 * String keys shared by the statement interceptor, which uses three of them as entries in the map
 * handed to each SQL injector.
 */
package com.core.cbx.mybatis.plugin;

/**
 * InteceptorConstants
 */
public interface InteceptorConstants {
    
    public final String KEY_TABLE_ALIAS = "tableAlias";
    
    /**
     * Also used as the handler's field name when row bounds are read by reflection, so it must
     * match that field.
     */
    public final String KEY_ROW_BOUNDS = "rowBounds";
    
    public final String KEY_DIALECT = "dialect";
    
    public final String KEY_PARAM_OBJ = "paramObj";
    
    public final String KEY_PARSE_TABLE_ALIAS = "parseTableAlias";
    
    public final String LEFT_EMBRACE = "{";
    
    public final String KEY_PARAMS = "params";
    
    public final String KEY_MAPPED_STATEMENT = "mappedStatement";
   
}
