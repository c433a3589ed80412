package com.core.cbx.common.util;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Number helpers.
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    /**
     * Converts a Number or numeric text to BigDecimal. Integral types keep their exact value, and
     * float and double go through their decimal text, so 0.1d gives 0.1.
     *
     * @param value the value; null gives null
     * @return the BigDecimal value
     * @throws NumberFormatException if the text of the value is not a number
     */
    public static BigDecimal toBigDecimal(final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            // The integral types go through long, which holds all of them exactly.
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        // Float and double use their decimal text, so 0.1d gives 0.1, not 0.1000000000000000055...
        // NaN and Infinity, and text such as "abc", throw NumberFormatException. Surrounding
        // spaces are trimmed.
        return new BigDecimal(value.toString().trim());
    }
}
