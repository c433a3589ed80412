/*
 * Collects the string codes for the kinds of entity field as constants, in a class that cannot be
 * instantiated from outside.
 */
package com.core.cbx.data.def.entity;

/**
 * <b> Type of entity field. </b>
 */
public final class FieldType {
    public static final String PREFIX_ID_TYPE             = "id";
    public static final String PREFIX_STRING_TYPE         = "string";
    public static final String PREFIX_INTEGER_TYPE        = "integer";
    public static final String PREFIX_CODELIST_DATA_TYPE  = "codelist";
    /**
     * A startsWith test on "date" would also match "datetime", so check the longer code first.
     */
    public static final String PREFIX_DATE_TYPE           = "date";
    public static final String PREFIX_DATETIME_TYPE       = "datetime";
    /**
     * The three codes below also begin with "entity", so "entity" must be tested after them.
     */
    public static final String PREFIX_ENTITY_TYPE         = "entity";
    public static final String PREFIX_ENTITY_LINK_TYPE    = "entity-link";
    public static final String PREFIX_ENTITY_COPIED_TYPE  = "entity-copied";
    public static final String PREFIX_ENTITY_DYNAMIC_TYPE = "entity-dynamic";
    public static final String PREFIX_LOOKUP_TYPE         = "lookup";
    public static final String PREFIX_COLLECTION_TYPE     = "collection";
    public static final String PREFIX_SELECTION_TYPE      = "selection";
    public static final String PREFIX_BOOLEAN_TYPE        = "boolean";
    public static final String PREFIX_BLOB_TYPE           = "blob";
    public static final String PREFIX_CLOB_TYPE           = "clob";
    public static final String PREFIX_TIMESTAMP_TYPE      = "timestamp";
    public static final String PREFIX_DECIMAL_TYPE        = "decimal";

    /**
     * This private, empty constructor leaves the class as a pure holder of the constants.
     */
    private FieldType() {

    }

}
