package com.core.cbx.common.convert;

import java.math.BigDecimal;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.NumberUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Turns Number and String values into BigDecimal. Strings may hold grouping commas ("1,234.5"); a
 * blank string gives null; text that is not a number, and any other type, throws.
 */
public class BigDecimalConverter implements Converter<BigDecimal> {

    private final CNTLogger logger = LogFactory.getLogger(getClass());

    @Override
    public BigDecimal doConvert(final Object value) {
        if (value == null || value instanceof Number) {
            return NumberUtil.toBigDecimal(value);
        }
        if (value instanceof String) {
            // Commas are removed anywhere, not only between digit groups, so "1,2,3" gives 123.
            // Surrounding spaces are trimmed first.
            final String str = StringUtils.remove(StringUtils.trim((String) value), ',');
            if (StringUtils.isEmpty(str)) {
                return null;
            }
            try {
                // Exponent forms such as "1E3" are accepted as well.
                return new BigDecimal(str);
            } catch (final NumberFormatException e) {
                throw new RuntimeException("Failed to convert to BigDecimal type with value: " + value, e);
            }
        }
        throw new RuntimeException("Failed to convert to BigDecimal type with value: " + value);
    }

    /**
     * Null, blank strings and any conversion failure give defaultValue; the failure is logged as a
     * warning.
     */
    @Override
    public BigDecimal doConvert(final Object value, final BigDecimal defaultValue) {
        BigDecimal result;
        try {
            // Catches the RuntimeException of the one-argument form too; only the value is logged,
            // not the exception.
            result = doConvert(value);
        } catch (final Exception e) {
            logger.warn("000001", "Failed to convert to BigDecimal with value: " + value
                    + " returning default value [" + defaultValue + "] as result.");
            result = null;
        }
        // A blank string gives null and so the default, without a warning.
        return result == null ? defaultValue : result;
    }
}
