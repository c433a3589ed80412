/*
 * Default number formatting is HALF_UP rounding to 5 decimal places, so 1.234565 becomes 1.23457,
 * plus the prefixes of system attribute names that hold scale and rounding mode.
 */
package com.core.cbx.conf.entity;

import java.math.RoundingMode;

public final class NumberFormatConstants {

    private NumberFormatConstants() {
        // Do Nothing
    }

    /**数字默认处理方式 - 四舍五入, 小数位：5*/
    public static final RoundingMode DEFAULT_ROUNDING_MODE = RoundingMode.HALF_UP;
    public static final Integer DEFAULT_DIGITS_AFTER_DECIMAL_ALLOWED = 5;

    public static final String SYS_ATTR_DECIMAL_SCALE_PREFIX = "data.decimal.scale";
    public static final String SYS_ATTR_DECIMAL_ROUNDING_MODE_PREFIX = "data.decimal.roundingMode";
}
