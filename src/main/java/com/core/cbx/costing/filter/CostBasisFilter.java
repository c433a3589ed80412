/*
 * Picks a CostBasisCalculator from the cost element's basis entity and runs it to fill
 * originalCost on the element. The basis type is matched case-insensitively against FIELD, FIXED,
 * VALUE and SUBTOTAL. A missing basis fails with 030006, and a type that matches none of these
 * fails with 030010. A new calculator is created on each call, so no state carries over between
 * elements.
 */
package com.core.cbx.costing.filter;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.costing.CostElementContext;
import com.core.cbx.costing.calculator.CostBasisCalculator;
import com.core.cbx.costing.calculator.FieldBasisCalculator;
import com.core.cbx.costing.calculator.FixedBasisCalculator;
import com.core.cbx.costing.calculator.SubtotalBasisCalculator;
import com.core.cbx.costing.calculator.ValueBasisCalculator;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

public class CostBasisFilter implements CostElementCalculatorFilter {
    private static final CNTLogger LOGGER = LogFactory.getLogger(CostBasisFilter.class);

    public void filter(CostElementContext costElementContext)
        throws DataException {
        CostBasisCalculator calculator = constructBasisCalculator(costElementContext);
        if (calculator == null) {
            throw new DataException("030010");
        }

        // The chosen calculator writes originalCost onto the cost element, which
        // CostCurrencyFilter later reads.
        calculator.calculate(costElementContext);
    }

    /**
     * Returns null for a null or unrecognised basisType, which filter turns into the 030010 error.
     */
    private CostBasisCalculator constructBasisCalculator(CostElementContext costElementContext)
        throws DataException {
        CostBasisCalculator calculator = null;
        DynamicEntity basis = costElementContext.getCostElement().getEntity("basisId");
        if (basis == null) {
            throw new DataException("030006");
        }
        String basisType = basis.getString("basisType");
        LOGGER.debug("constructBasisCalculator of " + basisType);
        if ("FIELD".equalsIgnoreCase(basisType)) {
            calculator = new FieldBasisCalculator();
        } else if ("FIXED".equalsIgnoreCase(basisType)) {
            calculator = new FixedBasisCalculator();
        } else if ("VALUE".equalsIgnoreCase(basisType)) {
            calculator = new ValueBasisCalculator();
        } else if ("SUBTOTAL".equalsIgnoreCase(basisType)) {
            calculator = new SubtotalBasisCalculator();
        }
        return calculator;
    }
}
