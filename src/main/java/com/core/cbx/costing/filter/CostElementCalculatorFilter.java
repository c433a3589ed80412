package com.core.cbx.costing.filter;

import com.core.cbx.costing.CostElementContext;
import com.core.cbx.data.exception.DataException;

/**
 * This interface defines how to calculate cost for a cost element. The calculating
 * logic is like filter chain. For each cost element, there are layers of cost
 * calculating logic to execute, e.g. basis, source, exchange rate. Using the filter
 * chain can dynamically make this flexible. In the future some other calculating
 * logic can be plugged in.
 * 
 */
public interface CostElementCalculatorFilter {
    /**
     * Filter Cost element to make it calculate cost.
     * 
     * @param ctx CostElementContext
     * @throws DataException
     */
    void filter(CostElementContext ctx)
        throws DataException;
}
