/*
 * Wraps a query in the dialect's limit clause when the row bounds passed in the parameters carry a
 * real limit; otherwise it returns the query unchanged.
 */
package com.core.cbx.mybatis.plugin.sql;

import com.core.cbx.mybatis.dialect.Dialect;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.RowBounds;

public class PaginationSqlInjector implements SqlInjector
{

	/**
	 * Add pagination limit to view query
	 */
	@Override
	public String inject(String sql, Map<String, Object> parameters)
	{
		String result = sql;
		if(StringUtils.isEmpty(sql)) {
			return result;
		}
		// Both rowBounds and dialect are read from the shared map. A limit of zero or
		// RowBounds.NO_ROW_LIMIT leaves the SQL unpaged.
		RowBounds rowBounds = (RowBounds) parameters.get("rowBounds");
		Dialect dialect = (Dialect) parameters.get("dialect");
		// Check rowbounds
		if (rowBounds.getLimit() > 0 && rowBounds.getLimit() < RowBounds.NO_ROW_LIMIT) {
			result = dialect.getLimitString(result, rowBounds.getOffset(), rowBounds.getLimit());
		}

		return result;
	}

}
