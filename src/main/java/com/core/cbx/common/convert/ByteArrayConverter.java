/*
 * Implements Converter for binary field values: the one-argument method does the conversion, and
 * the two-argument one wraps it, turning null and any RuntimeException into the default.
 */
package com.core.cbx.common.convert;

import java.io.UnsupportedEncodingException;

/**
 * Turns byte[] and String values into byte[]; strings are encoded as UTF-8. Any other type throws.
 */
public class ByteArrayConverter implements Converter<byte[]> {

    private static final String UTF_8 = "UTF-8";

    @Override
    public byte[] doConvert(final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            // A byte array is returned as is, not copied, so the caller shares the array with
            // whoever supplied it.
            return (byte[]) value;
        }
        if (value instanceof String) {
            try {
                return ((String) value).getBytes(UTF_8);
            } catch (final UnsupportedEncodingException e) {
                throw new RuntimeException("Failed to convert to byte[] type with value: " + value, e);
            }
        }
        throw new RuntimeException("Failed to convert to byte[] type with value: " + value);
    }

    /**
     * Null and any conversion failure give defaultValue.
     */
    @Override
    public byte[] doConvert(final Object value, final byte[] defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return doConvert(value);
        } catch (final RuntimeException e) {
            // Unlike the other converters, a failure here falls back to the default silently,
            // without a warning log.
            return defaultValue;
        }
    }
}
