package com.core.cbx.mybatis.dialect;

/**
 * Oracle dialect: pages a select with ROWNUM. The inner query keeps the first offset + limit rows
 * and the outer one drops the first offset of them.
 */
public class OracleDialect implements Dialect {

    @Override
    public String getLimitString(String sql, int offset, int limit) {
        StringBuilder result = new StringBuilder(sql.length() + 120);
        // With no offset, one wrapping level is enough. A negative offset is handled the same way
        // as zero.
        if (offset > 0) {
            result.append("SELECT * FROM (SELECT row_.*, ROWNUM rownum_ FROM (");
        } else {
            result.append("SELECT * FROM (");
        }
        result.append(sql);
        if (offset > 0) {
            // For example, offset 20 and limit 10 keep ROWNUM <= 30 inside and rownum_ > 20
            // outside, which gives rows 21 to 30.
            result.append(") row_ WHERE ROWNUM <= ").append(offset + limit).append(") WHERE rownum_ > ")
                    .append(offset);
        } else {
            result.append(") WHERE ROWNUM <= ").append(limit);
        }
        return result.toString();
    }
}
