package com.core.cbx.inheritance.transform;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Joins the distinct non null aggregate items into one text, in the order they were first added
 * and separated by {@link #SEPARATOR}. Items are compared by equals, so 1 and 1L count as two.
 * 
 */
public class DistinctAggregator extends Aggregator
{

	/**
	 * A comma with no space, so "A,B" rather than "A, B".
	 */
	public static final String SEPARATOR = ",";

	@Override
	public Object getResult()
	{
		// Stays null when no non-null value was added; for example, adding "A", "B", "A" gives
		// "A,B".
		if (valueItems.isEmpty())
		{
			return null;
		}
		// Repeats are dropped while the first-seen order is kept. StringUtils.join writes each
		// item through its toString.
		Set<Object> distinctItems = new LinkedHashSet<Object>(valueItems);
		return StringUtils.join(distinctItems, SEPARATOR);
	}

}
