package com.core.cbx.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.type.JdbcType;

/**
 * CNT to MyBatis data type mapping.
 * 
 * 
 */
public enum CntToMyBatisType {
    /**
     * CHAR.
     */
    CHAR(JdbcType.CHAR, "ID"),
    /**
     * NVARCHAR.
     */
    NVARCHAR(JdbcType.NVARCHAR, "STRING"),
    /**
     * DATE.
     */
    DATE(JdbcType.DATE, "DATE"),
    /**
     * TIMESTAMP.
     */
    TIMESTAMP(JdbcType.TIMESTAMP, "TIMESTAMP"),
    /**
     * NUMBER.
     */
    NUMBER(JdbcType.NUMERIC, "NUMBER"),
    /**
     * BOOLEAN.
     */
    BOOLEAN(JdbcType.NUMERIC, "BOOLEAN"),
    /**
     * BLOB.
     */
    BLOB(JdbcType.BLOB, "BLOB"),
    /**
     * CLOB.
     */
    CLOB(JdbcType.CLOB, "CLOB"),
    /**
     * ENTITY.
     */
    ENTITY(JdbcType.CHAR, "ENTITY"),
    /**
     * ENTITY_60.
     */
    ENTITY_60(JdbcType.NVARCHAR, "ENTITY-60"),
    /**
     * ENTITY_LINK.
     */
    ENTITY_LINK(JdbcType.CHAR, "ENTITY-LINK"),
    /**
     * ENTITY_COPIED.
     */
    ENTITY_COPIED(JdbcType.CHAR, "ENTITY-COPIED");

    /**
     * TYPE_CODE.
     */
    public final JdbcType TYPE_CODE;

    /**
     * COLUMN_TYPE.
     */
    public final String COLUMN_TYPE;

    /**
     * Keyed by COLUMN_TYPE. It is filled once in the static block after every constant exists.
     */
    private static Map<String, JdbcType> codeLookup = new HashMap<String, JdbcType>();

    static {
        for (CntToMyBatisType type : CntToMyBatisType.values()) {
            codeLookup.put(type.COLUMN_TYPE, type.TYPE_CODE);
        }
    }

    CntToMyBatisType(JdbcType jdbcType, String columnType) {
        this.TYPE_CODE = jdbcType;
        this.COLUMN_TYPE = columnType;
    }

    // CHECKSTYLE:OFF
    /**
     * Returns the JDBC type for the specified column type.
     * 
     * @param columnType
     *            column type
     * @return JDBC type
     */
    public static JdbcType forCode(String columnType) {
        // Upper-cases the input and keeps the text before the first underscore, so "string_50"
        // resolves through "STRING" to NVARCHAR. A null or unknown type returns null.
        return codeLookup.get(StringUtils.substringBefore(StringUtils.upperCase(columnType), "_"));
    }
    // CHECKSTYLE:ON
}
