/*
 * Declares one shared key string, whereClause, for callers to reference by name.
 */
package com.core.cbx.data.constants;

public interface DBConstant {

    public static final String WHERE_CLAUSE = "whereClause";
}
