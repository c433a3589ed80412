package com.core.cbx.inheritance.transform;

import com.core.cbx.data.exception.DataException;

/**
 * Retrieves the first non null object of the given aggregate items. A valid
 * object must not be null.
 * 
 */
public class FirstAggregator extends Aggregator
{
	/**
	 * Set by the first non-null value and kept afterwards; for example, adding null, 1, 2 gives 1.
	 */
	private Object resultValue;

	@Override
	public void addValue(Object value) throws DataException
	{
		// Nulls never set the result.
		if (value != null && resultValue == null)
		{
			this.resultValue = value;
		}
	}

	@Override
	public Object getResult()
	{
		// Null when no value was added or every added value was null.
		return resultValue;
	}
}
