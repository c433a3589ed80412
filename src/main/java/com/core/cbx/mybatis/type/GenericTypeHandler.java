/*
 * Reads a result-set column by picking a MyBatis type handler from the column's JDBC metadata
 * instead of from a declared Java type. getNullableResult asks resolveTypeHandler for a handler by
 * column name and delegates the read to it. When no handler is found, it falls back to the
 * inherited UnknownTypeHandler behaviour. Numeric columns map to the registry's BigDecimal,
 * Boolean or Long handlers, date and time columns share one static DateTimeHandler, and CLOB and
 * BLOB columns use the registry's Clob and Blob handlers. Metadata errors surface as a MyBatis
 * TypeException.
 */
package com.core.cbx.mybatis.type;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.type.TypeException;
import org.apache.ibatis.type.TypeHandler;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.apache.ibatis.type.UnknownTypeHandler;

/**
 * GenericTypeHandler.
 *
 */
public class GenericTypeHandler extends UnknownTypeHandler {
    /** dateTime type handler. */
    private static final DateTimeHandler DATETIME_HANDLER = new DateTimeHandler();
    /** max integer length. */
    private static final int MAX_INT_LENGTH = String.valueOf(Integer.MAX_VALUE).length() - 1;
    /** type handler registry. */
    private final TypeHandlerRegistry typeHandlerRegistry;

    /**
     * Constructor.
     *
     * @param typeHandlerRegistry type handler registry
     */
    public GenericTypeHandler(final TypeHandlerRegistry typeHandlerRegistry) {
        super(typeHandlerRegistry);
        // The superclass keeps its own reference; this copy is what resolveTypeHandler uses for
        // its own registry lookups.
        this.typeHandlerRegistry = typeHandlerRegistry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
        final TypeHandler handler = resolveTypeHandler(rs, columnName);
        // A null handler means the column was not found or its type is not mapped, so the
        // superclass resolves it instead.
        if (handler != null) {
            return handler.getResult(rs, columnName);
        }
        return super.getNullableResult(rs, columnName);
    }

    /**
     * resolve type handler.
     *
     * @param rs resultset
     * @param column column
     * @return TypeHandler
     */
    private TypeHandler resolveTypeHandler(final ResultSet rs, final String column) {
        TypeHandler typeHandler;
        try {
            Map<String, Integer> columnIndexLookup;
            // The name-to-index map is rebuilt on every call, so each column read walks all
            // columns of the result set.
            columnIndexLookup = new HashMap<String, Integer>();
            final ResultSetMetaData rsmd = rs.getMetaData();
            final int count = rsmd.getColumnCount();
            // JDBC column indexes start at 1 and run up to the column count inclusive.
            for (int i = 1; i <= count; i++) {
                // Keys are the column names, not labels, matched exactly and case-sensitively by
                // the HashMap; if two columns share a name, the later index wins.
                final String name = rsmd.getColumnName(i);
                columnIndexLookup.put(name, i);
            }
            final Integer columnIndex = columnIndexLookup.get(column);
            if (columnIndex == null) {
                return null;
            }
            // The column's java.sql.Types code decides which handler is chosen below.
            final int jdbcType = rsmd.getColumnType(columnIndex);
            Class<?> returnClass = null;
            switch (jdbcType) {
                case Types.DECIMAL:
                case Types.BIGINT:
                case Types.NUMERIC:
                case Types.REAL:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.FLOAT:
                case Types.DOUBLE:
                    // Precedence matters: scale is checked first, so NUMBER(1,1) becomes
                    // BigDecimal and not Boolean. Floating types and numbers with a non-zero scale
                    // or no declared precision also become BigDecimal. A precision of exactly 1
                    // with no scale becomes Boolean, and any other integral number becomes Long.
                    if (rsmd.getScale(columnIndex) != 0 || rsmd.getPrecision(columnIndex) == 0
                            || jdbcType == Types.FLOAT || jdbcType == Types.DOUBLE
                            || jdbcType == Types.REAL) {
                        returnClass = BigDecimal.class;
                        return typeHandlerRegistry.getTypeHandler(returnClass);
                    } else if (rsmd.getPrecision(columnIndex) == 1) {
                        returnClass = Boolean.class;
                        typeHandler = typeHandlerRegistry.getTypeHandler(returnClass);
                    } else {
                        returnClass = Long.class;
                        typeHandler = typeHandlerRegistry.getTypeHandler(returnClass);
                    }
                    return typeHandler;
                // All three temporal types share the single static handler instance rather than a
                // registry lookup.
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    return DATETIME_HANDLER;
                // CHECKSTYLE:OFF
                case Types.CLOB:
                    returnClass = Clob.class;
                    typeHandler = typeHandlerRegistry.getTypeHandler(returnClass);
                    // The CLOB and BLOB cases leave the switch and return from the common exit
                    // below; a missing registry entry yields null and so the superclass fallback.
                    break;
                case Types.BLOB:
                    returnClass = Blob.class;
                    typeHandler = typeHandlerRegistry.getTypeHandler(returnClass);
                    break;
                // CHECKSTYLE:ON
                default:
                    // Any other type, such as a character column, returns null so the superclass
                    // handles it.
                    return null;
            }
            return typeHandler;
        } catch (SQLException e) {
            // The SQLException is kept as the cause, and the column name is added to the message.
            throw new TypeException("Error determining JDBC type for column " + column + ".  Cause: " + e, e);
        }
    }

}
