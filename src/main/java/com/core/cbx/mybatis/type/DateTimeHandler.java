/*
 * Adapts DateTime to JDBC timestamps for MyBatis: the write path goes through setNonNullParameter
 * into toTimestamp, and all three read paths share toDateTime, so the time zone and null handling
 * live in these two helpers alone.
 */
package com.core.cbx.mybatis.type;

import com.core.cbx.common.type.DateTime;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.TimeZone;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Maps DateTime values to and from JDBC timestamps, read and written in the default time zone of
 * the JVM. SQL NULL maps to null in both directions.
 */
public class DateTimeHandler extends BaseTypeHandler<DateTime> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNonNullParameter(final PreparedStatement ps, final int i, final DateTime parameter,
            final JdbcType jdbcType) throws SQLException {
        ps.setTimestamp(i, toTimestamp(parameter));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DateTime getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
        return toDateTime(rs.getTimestamp(columnName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DateTime getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
        return toDateTime(rs.getTimestamp(columnIndex));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DateTime getNullableResult(final CallableStatement cs, final int columnIndex) throws SQLException {
        return toDateTime(cs.getTimestamp(columnIndex));
    }

    private static Timestamp toTimestamp(final DateTime dateTime) {
        // Both helpers use the same JVM default zone, so on one JVM a value written and read back
        // keeps its wall-clock fields; changing the zone in only one helper would shift stored
        // times.
        return new Timestamp(dateTime.getMilliseconds(TimeZone.getDefault()));
    }

    private static DateTime toDateTime(final Timestamp timestamp) {
        // JDBC getTimestamp gives null for SQL NULL, and this check is what turns that into a null
        // DateTime on every read path.
        if (timestamp == null) {
            return null;
        }
        return DateTime.forInstant(timestamp.getTime(), TimeZone.getDefault());
    }
}
