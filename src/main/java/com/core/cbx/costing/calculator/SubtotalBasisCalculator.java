/*
 * Computes a SUBTOTAL cost element's originalCost as a percentage of the sum of other cost
 * elements on the same cost sheet. It indexes the sheet's elements by seqNo, splits the element's
 * subtotalExpression into seqNo values joined by '+', adds each referenced element's cost, then
 * multiplies by sourceValue and divides by 100. It reads whatever cost the referenced elements
 * hold at call time, so their costs need to be set before this element is calculated for them to
 * count. It also sets sourceCurrency to the sheet currency for the later currency conversion.
 */
package com.core.cbx.costing.calculator;

import com.core.cbx.calculation.CalculationHelper;
import com.core.cbx.common.calculation.CalculationException;
import com.core.cbx.common.calculation.Calculator;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.costing.CostElementContext;
import com.core.cbx.costing.filter.CostSourceFilter;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The class is used for calculating original cost of the cost element with SUBTOTAL basis.
 */
public class SubtotalBasisCalculator implements CostBasisCalculator {
    private static final CNTLogger LOGGER = LogFactory.getLogger(CostSourceFilter.class);

    public void calculate(CostElementContext costElementContext)
        throws DataException {
        List<DynamicEntity> elements = (List<DynamicEntity>)costElementContext.getCostSheet().get("elements");
        Map<Long, DynamicEntity> elemMap = new HashMap<Long, DynamicEntity>();
        for (DynamicEntity elem : elements) {
            // When several elements share a seqNo, later entries overwrite earlier ones, so the
            // last element with that seqNo is the one used.
            elemMap.put(elem.getLong("seqNo"), elem);
        }

        BigDecimal subTotal = BigDecimal.ZERO;
        String subtotalExpression = costElementContext.getCostElement().getString("subtotalExpression");
        if (StringUtils.isBlank(subtotalExpression)) {
            throw new DataException("030011", "No subtotal expression defined");
        }
        LOGGER.debug("evaluate subtotal expression " + subtotalExpression);
        
        // StringUtils.split drops empty tokens, so '1++2' yields 1 and 2, and an expression made
        // only of '+' characters yields an empty array.
        String[] seqs = StringUtils.split(subtotalExpression, "+");
        if (seqs.length == 0) {
            throw new DataException("030011", "Wrong subtotal expression");
        }
        for (String seq : seqs) {
            LOGGER.debug("Add cost element " + seq);
            // Each token is trimmed before parsing, and a token that is not a number raises
            // NumberFormatException rather than DataException.
            DynamicEntity elem = elemMap.get(Long.valueOf(StringUtils.trimToEmpty(seq)));
            if (elem == null) {
                throw new DataException("030011", "Failed to find cost element of seq " + seq);
            }
            BigDecimal cost = elem.getBigDecimal("cost");
            LOGGER.debug("cost element cost value" + cost);

            // A referenced element with no cost adds nothing to the subtotal and raises no error.
            if (cost != null) {
                try {
                    subTotal = CalculationHelper.getCalculator().add(subTotal, cost);
                } catch (CalculationException e) {
                    throw new DataException("030011", "Fail to calculate subtotal");
                }
                LOGGER.debug("calculated subTotal " + subTotal);
            }
        }
        BigDecimal srcVal = costElementContext.getCostElement().getBigDecimal("sourceValue");

        // The sheet currency becomes this element's sourceCurrency, so CostCurrencyFilter converts
        // the amount from the sheet's currency.
        costElementContext.getCostElement().put("sourceCurrency", costElementContext.getCostSheet().getEntity("currency"));

        try {
            Calculator calculator = CalculationHelper.getCalculator();
            // sourceValue is a percentage of the subtotal
            BigDecimal origCost = calculator.divide(calculator.multiply(subTotal, srcVal), BigDecimal.valueOf(100));
            costElementContext.getCostElement().put("originalCost", origCost);
        } catch (CalculationException e) {
            throw new DataException("030011", "Fail to calculate subtotal");
        }
    }
}
