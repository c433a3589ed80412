/*
 * Holds the string keys for number-format settings (digits before and after the decimal point,
 * rounding mode, truncation direction, zero handling); the private constructor blocks instances.
 */
package com.core.cbx.conf.entity;

public final class ConfigAttribute {

    /**
     * Number format setting
     */

    public static final String DIGITS_AFTER_DECIMAL_ALLOWED = "DIGITS_AFTER_DECIMAL_ALLOWED";

    public static final String ROUNDING_MODE = "ROUNDING_MODE";

    public static final String DIGITS_BEFORE_DECIMAL_ALLOWED = "DIGITS_BEFORE_DECIMAL_ALLOWED";

    public static final String TRUNCATE_DIRECTION = "TRUNCATE_DIRECTION";

    public static final String ZERO_HANDLING_MODE = "ZERO_HANDLING_MODE";

    private ConfigAttribute() {
        //Do nothing
    };
}
