/*
 * Names of bookkeeping fields set on imported entities; MessageLogger reads _RefRow and _RawRow to
 * report line numbers.
 */
package com.core.cbx.imp;

public final class ImportConstants
{
    public static final String FIELD_KEY = "_Key";
    public static final String FIELD_DB_KEY = "_DbKey";
    public static final String FIELD_REF_KEY = "_RefKey";
    public static final String FIELD_REF_ROW = "_RefRow";
    public static final String FIELD_RAW_ROW = "_RawRow";
    public static final String FIELD_HCL_SUFFIX = "_hcl";

    private ImportConstants()
    {

    }
}
