package com.core.cbx.common.convert;

/**
 * Converts a value of any type into the type T of a field.
 *
 * @param <T> the target type
 */
public interface Converter<T> {

    /**
     * Converts the value; null gives null.
     *
     * @param value the value to convert
     * @return the converted value
     * @throws RuntimeException if the value cannot be converted
     */
    T doConvert(Object value);

    /**
     * Converts the value, giving defaultValue instead of failing.
     *
     * @param value the value to convert
     * @param defaultValue the value returned when the value is null or cannot be converted
     * @return the converted value, or defaultValue
     */
    T doConvert(Object value, T defaultValue);
}
