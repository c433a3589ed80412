/*
 * Combines a cost element's sourceValue with its basis value using the basis operator, and writes
 * the result to originalCost. The operator step in calOriginalCost is shared with
 * FieldBasisCalculator, which passes a document field value in place of the basis value.
 */
package com.core.cbx.costing.calculator;

import com.core.cbx.calculation.CalculationHelper;
import com.core.cbx.common.calculation.CalculationException;
import com.core.cbx.common.calculation.Calculator;
import com.core.cbx.costing.CostElementContext;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.math.BigDecimal;

public class FixedBasisCalculator implements CostBasisCalculator {
    public void calculate(CostElementContext costElementContext)
        throws DataException {
        DynamicEntity basis = costElementContext.getCostElement().getEntity("basisId");
        BigDecimal value = basis.getBigDecimal("value");
        BigDecimal origCost = calOriginalCost(costElementContext, value);

        costElementContext.getCostElement().put("originalCost", origCost);
    }

    /**
     * Returns sourceValue unchanged when sourceValue, value or operator is null, or when the
     * operator is neither 1 nor 2. For example, sourceValue 20 and value 3 give 60 with operator
     * 1, and the Calculator's quotient of 20 by 3 with operator 2. An operator string that is not
     * numeric raises NumberFormatException, which is not turned into DataException.
     */
    protected BigDecimal calOriginalCost(CostElementContext costElementContext,
        BigDecimal value)
        throws DataException {
        BigDecimal srcVal = costElementContext.getCostElement().getBigDecimal("sourceValue");
        BigDecimal origCost = srcVal;
        try {
            Calculator calculator = CalculationHelper.getCalculator();
            String operator = costElementContext.getCostElement().getEntity("basisId").getString("operator");
            if (srcVal != null && value != null && operator != null) {
                // operator 1 = multiply, 2 = divide; anything else keeps the source value
                switch (Integer.parseInt(operator)) {
                case 1:
                    origCost = calculator.multiply(srcVal, value);
                    break;
                case 2:
                    origCost = calculator.divide(srcVal, value);
                    break;
                default:
                    break;
                }
            }
        } catch (CalculationException e) {
            // Calculator failures are rethrown as DataException with code 030011, without the
            // original exception attached.
            throw new DataException("030011", "Fail to calculate subtotal");
        }
        return origCost;
    }
}
