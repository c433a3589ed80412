package com.core.cbx.inheritance.transform;

import com.core.cbx.data.exception.DataException;

/**
 * Retrieves the last non null object of the given aggregate items. A valid
 * object must not be null.
 * 
 */
public class LastAggregator extends Aggregator
{
	/**
	 * Stays null until a non-null value arrives; for example, adding 1, null, 2 gives 2.
	 */
	private Object resultValue;

	@Override
	public void addValue(Object value) throws DataException
	{
		if (value != null)
		{
			this.resultValue = value;
		}
	}

	@Override
	public Object getResult()
	{
		return resultValue;
	}
}
