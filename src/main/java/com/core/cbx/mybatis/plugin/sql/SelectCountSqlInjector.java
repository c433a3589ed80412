/*
 * When the caller's parameter map sets selectCountOnly, this step turns a query into a count taken
 * over it as a subquery. Any other input comes back as given.
 */
package com.core.cbx.mybatis.plugin.sql;

import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class SelectCountSqlInjector implements SqlInjector
{

	@SuppressWarnings("unchecked")
	@Override
	public String inject(String sql, Map<String, Object> parameters)
	{
		String result = sql;
		if (StringUtils.isEmpty(sql)) {
			return result;
		}
		Object paramObj = parameters.get("paramObj");

		if (paramObj == null || !(paramObj instanceof Map)) {
			return result;
		}

		Map<String, Object> params = (Map<String, Object>) paramObj;

		// Get selectCountOnly
		boolean selectCountOnly = (Boolean) ObjectUtils.defaultIfNull(params.get("selectCountOnly"), false);
		if (selectCountOnly) {
			result = getCountOnlySql(result);
		}

		return result;
	}

	/**
	 * Get the SQL for counting the meta data records only
	 * 
	 * @param sql
	 *            meta data sql
	 * @return
	 */
	private String getCountOnlySql(String sql)
	{
		StringBuilder sb = new StringBuilder();
		// Example: "select * from t " becomes select COUNT(*) as "metaDataCount",
		// MIN("entityName") as "entityName", MIN("entityVersion") as "entityVersion" from (select
		// * from t). The inner query must itself return entityName and entityVersion columns.
		sb.append("select COUNT(*) as \"metaDataCount\", MIN(\"entityName\") as \"entityName\", MIN(\"entityVersion\") as \"entityVersion\"");
		sb.append(" from (");
		sb.append(StringUtils.trim(sql));
		sb.append(")");

		return sb.toString();
	}
}
