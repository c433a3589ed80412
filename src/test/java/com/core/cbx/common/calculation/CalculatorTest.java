/*
 * Checks that Calculator rounds each result to its digits after the decimal point, handles
 * division by zero according to its mode, and cuts digits before the decimal point from a chosen
 * side.
 */
package com.core.cbx.common.calculation;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.Test;

public class CalculatorTest {

    private static BigDecimal bd(String value) {
        return new BigDecimal(value);
    }

    @Test
    public void resultsAreRoundedToDigitsAfterDecimal() throws CalculationException {
        // Arguments as used here: digits after the decimal point, rounding mode, and digits
        // allowed before it.
        Calculator calculator = new Calculator(2, RoundingMode.HALF_UP, 20);
        // 2/3 = 0.666…, which HALF_UP rounds to 0.67.
        assertEquals(bd("0.67"), calculator.divide(bd("2"), bd("3")));
        // 1.1 × 1.115 = 1.2265, which rounds to 1.23.
        assertEquals(bd("1.23"), calculator.multiply(bd("1.1"), bd("1.115")));
        // BigDecimal.equals compares scale, so the sum must be 3.00, not 3.
        assertEquals(bd("3.00"), calculator.add(bd("1"), bd("2")));
    }

    @Test(expected = CalculationException.class)
    public void divisionByZeroThrowsByDefault() throws CalculationException {
        new Calculator(2, RoundingMode.HALF_UP, 20).divide(bd("1"), BigDecimal.ZERO);
    }

    @Test
    public void divisionByZeroGivesZeroInZeroMode() throws CalculationException {
        Calculator calculator = new Calculator(2, RoundingMode.HALF_UP, 20);
        calculator.setZeroHandlingMode("ZERO");
        // In "ZERO" mode the quotient is zero at the result scale, 0.00.
        assertEquals(bd("0.00"), calculator.divide(bd("1"), BigDecimal.ZERO));
    }

    @Test
    public void tooManyDigitsBeforeDecimalAreTruncatedByDirection() throws CalculationException {
        Calculator calculator = new Calculator(1, RoundingMode.HALF_UP, 3);
        // With three digits allowed before the point, 12345.6 loses its leading digits by default,
        // keeping 345.6.
        assertEquals(bd("345.6"), calculator.add(bd("12345.6"), BigDecimal.ZERO));
        calculator.setTruncateDirection("right");
        // With direction "right", the leading three digits 123 are kept, and the fraction becomes
        // 123.0.
        assertEquals(bd("123.0"), calculator.add(bd("12345.6"), BigDecimal.ZERO));
    }
}
