/*
 * Maps the application's column type names to the JDBC type names in java.sql.Types. Each constant
 * pairs a Types code with a column type name. The static block first indexes every public Types
 * field by its int value, then indexes each constant's column type to its code. forCode chains
 * both maps: "decimal_money" becomes "DECIMAL", then code 2, then "NUMERIC".
 */
package com.core.cbx.util;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * CNT to SQL data type mapping.
 * 
 * 
 */
public enum CntToSqlTypeEnum {
    /**
     * CHAR.
     */
    CHAR(Types.CHAR, "ID"),
    /**
     * NVARCHAR.
     */
    NVARCHAR(Types.NVARCHAR, "STRING"),
    /**
     * STRING_S.
     */
    STRING_S(Types.NVARCHAR, "STRING-S"),
    /**
     * STRING_M.
     */
    STRING_M(Types.NVARCHAR, "STRING-M"),
    /**
     * STRING_L.
     */
    STRING_L(Types.NVARCHAR, "STRING-L"),
    /**
     * DATE.
     */
    DATE(Types.DATE, "DATE"),
    /**
     * TIMESTAMP.
     */
    TIMESTAMP(Types.TIMESTAMP, "TIMESTAMP"),
    /**
     * NUMBER.
     */
    NUMBER(Types.NUMERIC, "INTEGER"),
    /**
     * DECIMAL.
     */
    DECIMAL(Types.NUMERIC, "DECIMAL"),
    /**
     * BOOLEAN.
     */
    BOOLEAN(Types.NUMERIC, "BOOLEAN"),
    /**
     * BLOB.
     */
    BLOB(Types.BLOB, "BLOB"),
    /**
     * CLOB.
     */
    CLOB(Types.CLOB, "CLOB"),
    /**
     * ENTITY.
     */
    ENTITY(Types.CHAR, "ENTITY"),
    /**
     * ENTITY_LINK.
     */
    ENTITY_LINK(Types.CHAR, "ENTITY-LINK"),
    /**
     * ENTITY_DYNAMIC.
     */
    ENTITY_DYNAMIC(Types.CHAR, "ENTITY-DYNAMIC"),
    /**
     * ENTITY_COPIED.
     */
    ENTITY_COPIED(Types.CHAR, "ENTITY-COPIED"),
    /**
     * DECIMAL_MONEY.
     */
    DECIMAL_MONEY(Types.NUMERIC, "DECIMAL-MONEY"),
    /**
     * DECIMAL_RATE.
     */
    DECIMAL_RATE(Types.NUMERIC, "DECIMAL-RATE"),
    /**
     * DECIMAL_CBM.
     */
    DECIMAL_CBM(Types.NUMERIC, "DECIMAL-CBM"),
    /**
     * DECIMAL_DIMENSION.
     */
    DECIMAL_DIMENSION(Types.NUMERIC, "DECIMAL-DIMENSION"),
    /**
     * DECIMAL_WEIGHT.
     */
    DECIMAL_WEIGHT(Types.NUMERIC, "DECIMAL-WEIGHT"),
    /**
     * DECIMAL_PERCENTAGE.
     */
    DECIMAL_PERCENTAGE(Types.NUMERIC, "DECIMAL-PERCENTAGE");

    /**
     * Maps a column type name to its Types code, filled from each constant's COLUMN_TYPE.
     */
    private static Map<String, Integer> codeLookup = new HashMap<String, Integer>();

    /**
     * Maps a Types code back to its field name, so 2 gives "NUMERIC".
     */
    private static Map<Integer, String> typeMap = new HashMap<Integer, String>();

    /**
     * TYPE_CODE.
     */
    public final Integer TYPE_CODE;

    /**
     * COLUMN_TYPE.
     */
    public final String COLUMN_TYPE;

    static {
        // The public fields of Types are static int constants, so each is read with get(null) and
        // boxed to an Integer key.
        Field[] fields = Types.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            try {
                String name = fields[i].getName();
                Integer value = (Integer) fields[i].get(null);
                typeMap.put(value, name);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Error occurs when mapping the SQL Type map", e);
            }
        }

        // Runs after all enum constants exist, so values() is complete here.
        for (CntToSqlTypeEnum type : CntToSqlTypeEnum.values()) {
            codeLookup.put(type.COLUMN_TYPE, type.TYPE_CODE);
        } 
    }

    CntToSqlTypeEnum(Integer jdbcType, String columnType) {
        this.TYPE_CODE = jdbcType;
        this.COLUMN_TYPE = columnType;
    }

    // CHECKSTYLE:OFF
    /**
     * Returns the SQL type name for the specified column type.
     * 
     * @param columnType
     *            column type
     * @return SQL type name
     */
    public static String forCode(String columnType) {
        // First tries the upper-cased text before the first underscore. "decimal_weight" gives
        // "DECIMAL", and a string with no underscore is used whole. Null input gives a null key
        // and ends in null.
        Integer intType = codeLookup.get(StringUtils.substringBefore(
                StringUtils.upperCase(columnType), "_"));
        if (intType == null) {
            // Only on a miss, retries with the text before the first hyphen. "STRING-XL" misses
            // whole, then "STRING" maps to NVARCHAR.
            intType = codeLookup.get(StringUtils.substringBefore(StringUtils.upperCase(columnType),
                    "-"));
        }
        // Returns the Types field name, or null when neither lookup matched.
        return typeMap.get(intType);
    }
    // CHECKSTYLE:ON
}
