/*
 * Reads the document field whose id is stored as the basis's source, then reuses the inherited
 * operator logic to combine the cost element's sourceValue with that field value, and stores the
 * result as originalCost.
 */
package com.core.cbx.costing.calculator;

import com.core.cbx.costing.CostElementContext;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.math.BigDecimal;

public class FieldBasisCalculator extends FixedBasisCalculator {
    @Override
    public void calculate(CostElementContext costElementContext)
        throws DataException {
        DynamicEntity basis = costElementContext.getCostElement().getEntity("basisId");
        BigDecimal origCost = BigDecimal.ZERO;

        String fieldId = basis.getString("source");
        // A null field value makes calOriginalCost fall back to the plain sourceValue.
        BigDecimal value = costElementContext.getDoc().getBigDecimal(fieldId);
        origCost = calOriginalCost(costElementContext, value);
        costElementContext.getCostElement().put("originalCost", origCost);
    }
}
