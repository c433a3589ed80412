package com.core.cbx.common.convert;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

import org.apache.commons.lang.StringUtils;

/**
 * Turns Boolean, Number and String values into Boolean.
 * <p>
 * Numbers: zero is false, anything else true. Strings (case ignored, trimmed): "true", "yes", "y", "on"
 * and "1" are true; "false", "no", "n", "off" and "0" are false; a blank string gives null. Any other
 * value throws.
 */
public class BooleanConverter implements Converter<Boolean> {

    private final CNTLogger logger = LogFactory.getLogger(getClass());

    @Override
    public Boolean doConvert(final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Compared as a double: 0.5 is true, 0.0 and -0.0 are false, and NaN is true.
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            final String str = StringUtils.trim((String) value);
            if (StringUtils.isEmpty(str)) {
                return null;
            }
            if ("true".equalsIgnoreCase(str) || "yes".equalsIgnoreCase(str) || "y".equalsIgnoreCase(str)
                    || "on".equalsIgnoreCase(str) || "1".equals(str)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(str) || "no".equalsIgnoreCase(str) || "n".equalsIgnoreCase(str)
                    || "off".equalsIgnoreCase(str) || "0".equals(str)) {
                return Boolean.FALSE;
            }
        }
        // Reached by unsupported types and by strings that match neither list.
        throw new RuntimeException("Failed to convert to Boolean type with value: " + value);
    }

    /**
     * Null, blank strings and any conversion failure give defaultValue; the failure is logged as a
     * warning.
     */
    @Override
    public Boolean doConvert(final Object value, final Boolean defaultValue) {
        Boolean result;
        try {
            result = doConvert(value);
        } catch (final Exception e) {
            logger.warn("000001", "Failed to convert to Boolean with value: " + value + " returning default value ["
                    + defaultValue + "] as result.");
            result = null;
        }
        // A blank string gives null and so falls back to the default, without a warning.
        return result == null ? defaultValue : result;
    }
}
