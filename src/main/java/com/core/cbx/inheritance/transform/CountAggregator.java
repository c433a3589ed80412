package com.core.cbx.inheritance.transform;

import java.math.BigDecimal;

/**
 * Counts the non null aggregate items. The count is given as a {@link BigDecimal}, like the other
 * numeric aggregators.
 * 
 */
public class CountAggregator extends Aggregator
{

	/**
	 * For example, three non-null values give 3, and no values give 0.
	 */
	@Override
	public Object getResult()
	{
		// Nulls never reach valueItems, so an empty input counts zero.
		return new BigDecimal(valueItems.size());
	}

}
