/*
 * Copies the cost element's sourceValue unchanged into originalCost, including a null value, which
 * CostCurrencyFilter later rejects.
 */
package com.core.cbx.costing.calculator;

import com.core.cbx.costing.CostElementContext;

import java.math.BigDecimal;

public class ValueBasisCalculator implements CostBasisCalculator {
    public void calculate(CostElementContext costElementContext) {
        BigDecimal srcVal = costElementContext.getCostElement().getBigDecimal("sourceValue");

        costElementContext.getCostElement().put("originalCost", srcVal);
    }
}
