/*
 * Sums numeric aggregate items into a BigDecimal, rejecting other types at the moment they are
 * added.
 */
package com.core.cbx.inheritance.transform;

import com.core.cbx.data.exception.DataException;

import java.math.BigDecimal;

/**
 * Adds the aggregate items together, not support any other objects aside from
 * {@link BigDecimal} {@link Long} {@link Integer} and {@link Double}.
 * 
 */
public class SumAggregator extends Aggregator
{

	@Override
	public void addValue(Object value) throws DataException
	{
		if (value == null)
		{
			return;
		}
		// Any other non-null type fails with a DataException at add time, before it reaches the
		// stored items.
		if (!(value instanceof BigDecimal) && !(value instanceof Long) && !(value instanceof Integer)
				&& !(value instanceof Double))
		{
			throw new DataException("500005");
		}
		super.addValue(value);
	}

	@Override
	public Object getResult()
	{
		// Starting from null rather than zero lets the method return null when no non-null item
		// was added; for the items 2 (Integer), 3 (Long) and 1.5 (BigDecimal) the result is 6.5.
		BigDecimal result = null;
		for (Object value : valueItems)
		{
			if (value == null)
				continue;

			if (result == null)
			{
				result = BigDecimal.ZERO;
			}
			if (value instanceof BigDecimal)
			{
				result = result.add((BigDecimal) value);
			} else if (value instanceof Long)
			{
				result = result.add(new BigDecimal(((Long) value).longValue()));
			} else if (value instanceof Integer)
			{
				result = result.add(new BigDecimal(((Integer) value).intValue()));
			} else if (value instanceof Double)
			{
				result = result.add(new BigDecimal(((Double) value).doubleValue()));
			}
		}
		return result;
	}

}
