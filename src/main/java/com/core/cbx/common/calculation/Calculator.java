package com.core.cbx.common.calculation;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal arithmetic with the number settings of a domain or field.
 * <p>
 * Every result is rounded to the allowed digits after the decimal point with the rounding mode.
 * A result with more digits before the decimal point than allowed is truncated: with truncate
 * direction "left" (the default) the leading digits are dropped (12345.6 with 3 digits allowed
 * becomes 345.6), with "right" the trailing ones are (12345.6 becomes 123). Division by zero
 * throws a {@link CalculationException} with zero handling mode "EXCEPTION" (the default) and
 * gives zero with mode "ZERO".
 * </p>
 */
public class Calculator {

    /** Id of the exception thrown on division by zero. */
    private static final String EXCEPTION_ID_DIVIDE_BY_ZERO = "000001";

    private static final String TRUNCATE_RIGHT = "right";
    private static final String ZERO_HANDLING_ZERO = "ZERO";

    private final int digitsAfterDecimal;
    private final RoundingMode roundingMode;
    private final int digitsBeforeDecimal;
    /**
     * Compared case-insensitively with "right"; any other value, null included, drops the leading
     * digits.
     */
    private String truncateDirection = "left";
    /**
     * Any value other than "ZERO" (case ignored) makes division by zero throw.
     */
    private String zeroHandlingMode = "EXCEPTION";

    /**
     * @param digitsAfterDecimal
     *            Digits allowed after the decimal point.
     * @param roundingMode
     *            Rounding mode of results.
     * @param digitsBeforeDecimal
     *            Digits allowed before the decimal point.
     */
    public Calculator(Integer digitsAfterDecimal, RoundingMode roundingMode, Integer digitsBeforeDecimal) {
        // The arguments are unboxed here, so a null Integer throws NullPointerException.
        this.digitsAfterDecimal = digitsAfterDecimal;
        this.roundingMode = roundingMode;
        this.digitsBeforeDecimal = digitsBeforeDecimal;
    }

    /**
     * @param truncateDirection
     *            "left" or "right": which digits are dropped when a result has too many digits
     *            before the decimal point.
     */
    public void setTruncateDirection(String truncateDirection) {
        this.truncateDirection = truncateDirection;
    }

    /**
     * @param zeroHandlingMode
     *            "EXCEPTION" or "ZERO": what division by zero does.
     */
    public void setZeroHandlingMode(String zeroHandlingMode) {
        this.zeroHandlingMode = zeroHandlingMode;
    }

    public BigDecimal add(BigDecimal a, BigDecimal b) throws CalculationException {
        return adjust(a.add(b));
    }

    public BigDecimal multiply(BigDecimal a, BigDecimal b) throws CalculationException {
        return adjust(a.multiply(b));
    }

    /**
     * @throws CalculationException
     *             if the divisor is zero and the zero handling mode is not "ZERO".
     */
    public BigDecimal divide(BigDecimal dividend, BigDecimal divisor) throws CalculationException {
        // signum rather than equals, so 0.00 also counts as zero; BigDecimal.equals would also
        // compare the scale.
        if (divisor.signum() == 0) {
            if (ZERO_HANDLING_ZERO.equalsIgnoreCase(zeroHandlingMode)) {
                return adjust(BigDecimal.ZERO);
            }
            throw new CalculationException(EXCEPTION_ID_DIVIDE_BY_ZERO, "Division by zero: " + dividend + " / 0");
        }
        // The quotient is given a scale, so 1 / 3 is rounded instead of throwing
        // ArithmeticException for a non-terminating result. adjust then keeps that scale.
        return adjust(dividend.divide(divisor, digitsAfterDecimal, roundingMode));
    }

    /**
     * Round to the allowed digits after the decimal point, then truncate the digits before it.
     */
    private BigDecimal adjust(BigDecimal value) {
        BigDecimal result = value.setScale(digitsAfterDecimal, roundingMode);
        // Example: 12345.60 has precision 7 and scale 2, which gives 5 integer digits. Values
        // below 1, such as 0.05, give zero or less and are never truncated.
        int integerDigits = result.precision() - result.scale();
        if (integerDigits > digitsBeforeDecimal) {
            if (TRUNCATE_RIGHT.equalsIgnoreCase(truncateDirection)) {
                // Example with 3 digits allowed and 1 digit after the point: 12345.6 moves to
                // 123.456, is cut down to 123 and is widened back to 123.0. Widening the scale
                // needs no rounding mode.
                result = result.movePointLeft(integerDigits - digitsBeforeDecimal)
                        .setScale(0, RoundingMode.DOWN).setScale(digitsAfterDecimal);
            } else {
                // Keeps the low digits and the sign of the value: -12345.6 with 3 digits gives
                // -345.6.
                result = result.remainder(BigDecimal.TEN.pow(digitsBeforeDecimal));
            }
        }
        return result;
    }
}
