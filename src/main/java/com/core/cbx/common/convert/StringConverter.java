package com.core.cbx.common.convert;

/**
 * Turns any value into its String form; null stays null.
 */
public class StringConverter implements Converter<String> {

    @Override
    public String doConvert(final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        // Any non-null value is accepted and turned into text with its toString; there is no
        // failure case of its own.
        return value.toString();
    }

    /**
     * Only null gives defaultValue.
     */
    @Override
    public String doConvert(final Object value, final String defaultValue) {
        // Empty and blank strings are returned as they are, not replaced by defaultValue.
        if (value == null) {
            return defaultValue;
        }
        return doConvert(value);
    }
}
