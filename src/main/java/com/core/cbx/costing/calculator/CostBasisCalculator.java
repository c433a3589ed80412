package com.core.cbx.costing.calculator;

import com.core.cbx.costing.CostElementContext;
import com.core.cbx.data.exception.DataException;

/**
 * Calculates the original cost of a cost element according to its basis type.
 */
public interface CostBasisCalculator {
    /**
     * Calculate originalCost from the source data, then update the originalCost to costElementContext. For different basis
     * types, the originalCost is calculated as below formulas:
     *
     * 1>       For FIXED basis type, the originalCost = sourceValue combined with basis value by the basis operator
     *
     * 2>       For VALUE basis type, the originalCost = sourceValue
     *
     * 3>       For FIELD basis type, the originalCost = sourceValue combined with the document field named by the basis
     * source, by the basis operator
     *
     * 4>       For SUBTOTAL basis type, the originalCost = sum of the listed cost element costs * sourceValue / 100
     *
     * @param costElementContext - cost element context
     *
     * @exception DataException
     */
    void calculate(CostElementContext costElementContext)
        throws DataException;
}
