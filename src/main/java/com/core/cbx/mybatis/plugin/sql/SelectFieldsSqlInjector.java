/*
 * Narrows a query to a chosen set of columns by wrapping it as a subquery. The outer select list
 * names each selectFields entry as a quoted identifier and drops any entry also found in
 * deniedFields. Count-only requests, and maps without a selectFields collection, pass through
 * unchanged.
 */
package com.core.cbx.mybatis.plugin.sql;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class SelectFieldsSqlInjector implements SqlInjector
{

	private static final CNTLogger LOGGER = LogFactory.getLogger(SelectFieldsSqlInjector.class);

	@SuppressWarnings("unchecked")
	@Override
	public String inject(String sql, Map<String, Object> parameters)
	{
		String result = sql;
		if (StringUtils.isEmpty(sql)) {
			return result;
		}
		// Get param object
		Object paramObj = parameters.get("paramObj");
		if (paramObj == null || !(paramObj instanceof Map)) {
			return result;
		}
		Map<String, Object> params = (Map<String, Object>) paramObj;

		// Get selectCountOnly
		boolean selectCountOnly = (Boolean) ObjectUtils.defaultIfNull(params.get("selectCountOnly"), false);
		if (selectCountOnly) {
			return result;
		}

		// Check selected Fields specified
		Object selectFieldsObj = params.get("selectFields");

		if (selectFieldsObj == null || !(selectFieldsObj instanceof Collection)) {
			return result;
		}

		LOGGER.debug("add select fields to original sql");

		// deniedFields may be absent; a null collection filters nothing.
		Object deniedFieldsObj = params.get("deniedFields");

		result = getSelectedFieldsSql(sql, (Collection<String>) selectFieldsObj, (Collection<String>) deniedFieldsObj);

		return result;

	}

	/**
	 * Get selected fields SQL
	 * 
	 * @param sql
	 * @param selectFields
	 * @param deniedFields
	 * @return
	 */
	private String getSelectedFieldsSql(String sql, Collection<String> selectFields, Collection<String> deniedFields)
	{
		StringBuffer sb = new StringBuffer();
		boolean hasSelectFields = !CollectionUtils.isEmpty(selectFields);
		if (hasSelectFields) {
			sb.append("select ");

			for (String sField : selectFields) {
				if (deniedFields != null && deniedFields.contains(sField)) {
					continue;
				}
				// Each field is double-quoted with inner quotes doubled, so a"b becomes "a""b".
				sb.append("\"").append(StringUtils.replace(sField, "\"", "\"\"")).append("\",");
			}
			// Drops the trailing comma; if every field is denied, selects null instead.
			if (sb.charAt(sb.length() - 1) == ',') {
				sb.deleteCharAt(sb.length() - 1);
			} else {
				sb.append("null");
			}
			sb.append(" from (");
		}
		// With an empty selectFields collection no prefix is written, so the result is only the
		// trimmed SQL without brackets. Example: fields [id, name] with name denied give select
		// "id" from (<sql>).
		sb.append(StringUtils.trim(sql));
		if (hasSelectFields && sb.length() > 0) {
			sb.append(")");
		}

		return sb.toString();
	}
}
