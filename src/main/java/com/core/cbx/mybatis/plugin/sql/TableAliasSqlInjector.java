/*
 * Fills table placeholders written as {NAME} with the aliases that an earlier parse step leaves
 * under tableAlias in the parameters. SQL with a missing or empty map is returned as is.
 */
package com.core.cbx.mybatis.plugin.sql;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class TableAliasSqlInjector implements SqlInjector
{

	/**
	 * Replace all aliases in original sql
	 */
	@Override
	public String inject(String sql, Map<String, Object> parameters)
	{
		String result = sql;
		if (StringUtils.isEmpty(sql)) {
			return result;
		}
		Map<String, String> tableAlias = (Map<String, String>) parameters.get("tableAlias");
		if (MapUtils.isNotEmpty(tableAlias)) {
			result = this.replaceTableAlias(sql, tableAlias);
		}

		return result;
	}

	/**
	 * Replace table alias
	 * 
	 * @param sql
	 * @param tableAlias
	 * @return
	 */
	private String replaceTableAlias(String sql, Map<String, String> tableAlias)
	{
		String localSql = sql;
		for (Map.Entry<String, String> entry : tableAlias.entrySet()) {
			// Example: the entry CUST_TABLE -> c turns every {CUST_TABLE} into c. Keys from
			// TableAliasParseInjector are upper case, so placeholders must be written in upper
			// case to match.
			localSql = localSql.replaceAll("\\{" + entry.getKey() + "\\}", entry.getValue());
		}

		return localSql;
	}
	
}
