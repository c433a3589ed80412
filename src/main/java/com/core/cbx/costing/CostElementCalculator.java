/*
 * Calculates one cost element by passing its context through a fixed chain of filters: source
 * first, then basis, then currency. Every filter receives the same context object, and the chain
 * is built once and reused for each element.
 */
package com.core.cbx.costing;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.costing.filter.CostBasisFilter;
import com.core.cbx.costing.filter.CostCurrencyFilter;
import com.core.cbx.costing.filter.CostElementCalculatorFilter;
import com.core.cbx.costing.filter.CostSourceFilter;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.List;

/**
 * calculate one cost element
 * 
 */
public class CostElementCalculator {

	private static final CNTLogger LOGGER = LogFactory.getLogger(CostElementCalculator.class);

	private final List<CostElementCalculatorFilter> calculatorFilters = new ArrayList<CostElementCalculatorFilter>();

	public CostElementCalculator() {
		// add all calculate filter here, the order will be followed
		calculatorFilters.add(new CostSourceFilter());
		calculatorFilters.add(new CostBasisFilter());
		calculatorFilters.add(new CostCurrencyFilter());
	}

	public void calculate(CostElementContext costElementContext) throws DataException {
		LOGGER.debug("calculate cost element : " + costElementContext.getCostElement().getLong("seqNo"));
		// A DataException from any filter skips the remaining filters and reaches the caller.
		for (CostElementCalculatorFilter filter : calculatorFilters) {
			filter.filter(costElementContext);
		}
	}
}
