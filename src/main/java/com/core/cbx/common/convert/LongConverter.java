package com.core.cbx.common.convert;

import java.math.BigDecimal;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

import org.apache.commons.lang.StringUtils;

/**
 * Turns Number and String values into Long. Fractions are dropped (1.9 gives 1); a blank string gives
 * null; text that is not a number, and any other type, throws.
 */
public class LongConverter implements Converter<Long> {

    private final CNTLogger logger = LogFactory.getLogger(getClass());

    @Override
    public Long doConvert(final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            // longValue drops fractions toward zero (-1.9 gives -1). Range is not checked: a
            // Double clamps at the long limits, while BigDecimal and BigInteger keep only the low
            // 64 bits.
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            final String str = StringUtils.trim((String) value);
            if (StringUtils.isEmpty(str)) {
                return null;
            }
            try {
                // Parsed through BigDecimal, so "1.9" gives 1 and "1e3" gives 1000. Commas are not
                // removed, so "1,000" throws, unlike BigDecimalConverter.
                return new BigDecimal(str).longValue();
            } catch (final NumberFormatException e) {
                throw new RuntimeException("Failed to convert to Long type with value: " + value, e);
            }
        }
        throw new RuntimeException("Failed to convert to Long type with value: " + value);
    }

    /**
     * Null, blank strings and any conversion failure give defaultValue; the failure is logged as a
     * warning.
     */
    @Override
    public Long doConvert(final Object value, final Long defaultValue) {
        Long result;
        try {
            result = doConvert(value);
        } catch (final Exception e) {
            logger.warn("000001", "Failed to convert to Long with value: " + value + " returning default value ["
                    + defaultValue + "] as result.");
            result = null;
        }
        // A blank string gives null and so the default, without a warning.
        return result == null ? defaultValue : result;
    }
}
