package com.core.cbx.mybatis.dialect;

/**
 * Database dialect used by the statement interceptor. The implementing class is named by the
 * interceptor's "dialect" property and created through its no-argument constructor.
 */
public interface Dialect {

    /**
     * Wraps the given select so that it returns at most limit rows, starting after offset rows.
     *
     * @param sql the select statement
     * @param offset the number of rows to skip
     * @param limit the maximum number of rows to return
     * @return the paginated statement
     */
    String getLimitString(String sql, int offset, int limit);
}
