package com.core.cbx.mybatis.plugin.sql;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Removes the select items of denied fields from the SQL, finding each column through the alias of
 * its custom or product table.
 */
public class DeniedFieldsSqlInjector implements SqlInjector
{

	/**
	 * A comma left just before FROM once the last select item has been removed.
	 */
	private static final String REGEX_FROM = ",[ ]+FROM";
	/**
	 * The column and any alias that follows it, then its trailing comma or a following FROM; the
	 * alias characters are upper case only, but the pattern is compiled case-insensitive.
	 */
	private static final String REGEX_COLUMN_FIELD = "{ALIAS.COLUMN}(?:( AS | (?!FROM\\b))[A-Z0-9_\"]+)?(?:, ?|(?=\\s+FROM\\b))";
	private static final String REGEX_ALIAS_COLUMN = "{ALIAS.COLUMN}";

	private static final CNTLogger LOGGER = LogFactory.getLogger(DeniedFieldsSqlInjector.class);

	/**
	 * Remove denied fields specified from sql
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String inject(String sql, Map<String, Object> parameters) throws DataException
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
		// Count queries are left alone, so denied columns stay in the inner query that the count
		// wraps.
		if (selectCountOnly) {
			return result;
		}

		// Check denied Fields specified
		Object deniedFieldsObj = params.get("deniedFields");

		if (deniedFieldsObj == null || !(deniedFieldsObj instanceof Collection)) {
			return result;
		}

		LOGGER.debug("remove denied fields from original sql");
		String entityName = (String) params.get("entityName");
		// Get alias of each column
		if (!parameters.containsKey("tableAlias")) {
			// Parse table alias first
			parameters.put("parseTableAlias", Boolean.TRUE);
			// Aliases are parsed at most once per call; the parser stores its map back into the
			// same parameters map.
			new TableAliasParseInjector().inject(sql, parameters);
		}
		Map<String, String> tableAlias = (Map<String, String>) parameters.get("tableAlias");

		result = getDeniedFieldsSql(sql, entityName, (Collection<String>) deniedFieldsObj, tableAlias);

		return result;
	}

	/**
	 * Get denied fields sql
	 * 
	 * @param sql
	 * @param entityName
	 * @param deniedFields
	 * @param tableAlias
	 * @return
	 * @throws DataException
	 */
	private String getDeniedFieldsSql(String sql, String entityName, Collection<String> deniedFields, Map<String, String> tableAlias) throws DataException
	{
		String localSql = new String(sql);
		boolean hasDeniedFields = !CollectionUtils.isEmpty(deniedFields);
		EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);

		if (hasDeniedFields) {
			for (Iterator<String> it = deniedFields.iterator(); it.hasNext();) {
				String fieldId = it.next();
				// Fields that the entity does not define are skipped without error.
				if (entityDef.getFieldDefinition(fieldId) != null) {
					FieldDefinition fieldDef = entityDef.getFieldDefinition(fieldId);
					localSql = this.filterDeniedFields(localSql, entityDef, fieldDef, tableAlias);
				}
			}
			localSql = refineSql(localSql);
		}

		return localSql;

	}

	/**
	 * Filter denied fields from the SQL which join main table and custom table
	 * 
	 * @param sql
	 * @param entityDef
	 * @param fieldDef
	 * @param tableAliasMap
	 * @return
	 * @throws DataException
	 */
	private String filterDeniedFields(String sql, EntityDefinition entityDef, FieldDefinition fieldDef, Map<String, String> tableAliasMap) throws DataException
	{
		String localSql = new String(sql);
		boolean isProductField = fieldDef.isProductField();
		String tableName = "";
		if (isProductField) {
			tableName = entityDef.getProductTableName();
		} else {
			tableName = entityDef.getCustomTableName();
		}

		String tableAlias = tableAliasMap.get(tableName);
		// A denied field whose table has no parsed alias stops the whole query, not just that
		// field.
		if (StringUtils.isEmpty(tableAlias)) {
			throw new DataException("050002", "Failed to get the table alias");
		}

		String actualRegexColumnField = StringUtils.replace(REGEX_COLUMN_FIELD, REGEX_ALIAS_COLUMN, tableAlias + "." + fieldDef.getColumnName());
		Pattern pattern = Pattern.compile(actualRegexColumnField, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(localSql);

		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			// Only a select item is removed; the column stays where a WHERE, JOIN, GROUP BY or
			// ORDER BY uses it.
			matcher.appendReplacement(sb, isSelectItem(localSql, matcher.start()) ? "" : "$0");
		}
		matcher.appendTail(sb);

		return sb.toString();
	}

	/**
	 * Whether the index lies in a select list: going back from it, a SELECT comes before any FROM
	 * at the same bracket depth, so a subquery in brackets does not count.
	 */
	private static boolean isSelectItem(String sql, int index)
	{
		String upperSql = StringUtils.upperCase(sql);
		int brackets = 0;
		for (int i = index - 1; i >= 0; i--) {
			char c = upperSql.charAt(i);
			if (c == ')') {
				brackets++;
			} else if (c == '(') {
				brackets = Math.max(brackets - 1, 0);
			} else if (brackets == 0 && upperSql.startsWith("SELECT ", i)) {
				return true;
			} else if (brackets == 0 && upperSql.startsWith(" FROM ", i)) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Refine Sql after removing denied fields such as " ,from" and multiple
	 * space
	 * 
	 * @param sql
	 * @return
	 */
	private String refineSql(String sql)
	{
		String localSql = new String(sql);
		Pattern pattern = Pattern.compile(REGEX_FROM);
		Matcher matcher = pattern.matcher(localSql);
		boolean result = matcher.find();
		if (result) {
			do {
				String word = matcher.group();
				localSql = StringUtils.replace(localSql, word, " FROM");

				result = matcher.find();
			} while (result);// end of while
		}
		// Removed items leave runs of spaces, which are collapsed to one.
		localSql = localSql.replaceAll(" {2,}", " ");// remove multiple white space

		localSql = StringUtils.trim(localSql);

		return localSql;
	}

}
