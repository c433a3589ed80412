package com.core.cbx.mybatis.plugin.sql;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.view.ViewModel;
import com.core.cbx.view.entity.ViewColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Rewrites a view query so it selects the view's custom fields and joins the custom tables that
 * hold them, using the placeholders where the SQL has them.
 */
public class CustomFieldSqlInjector implements SqlInjector
{

	/** Default custom field place holder in query SQL */
	private static final String SQL_CUSTOM_FIELDS_PLACE_HOLDER = "{SELECTED_CUSTOM_FIELDS}";
	private static final String SQL_GROUP_BY_CUSTOM_FIELDS_PLACE_HOLDER = "{GROUP_BY_CUSTOM_FIELDS}";
	private static final String SQL_KEYWORD_FROM = " from ";
	private static final String SQL_KEYWORD_WHERE = "where";

	private final CNTLogger logger = LogFactory.getLogger(CustomFieldSqlInjector.class);

	/**
	 * <p>
	 * 1. Create left join sql for joining custom field tables
	 * </p>
	 * <p>
	 * 2. Replace custom field place holder with all the custom fields
	 * </p>
	 */
	@Override
	public String inject(String sql, Map<String, Object> parameters)
	{
		String result = sql;

		logger.debug("Append or replace custom fields");

		if (StringUtils.isBlank(sql)) {
			logger.warn("WARN", "The SQL is empty");
			return result;
		}

		// Check if there are any custom fields
		Object paramObj = parameters.get("paramObj");
		// No map-shaped paramObj means there is nothing to inject, and the SQL is returned
		// unchanged with any placeholders left in it.
		if (paramObj == null || !(paramObj instanceof Map)) {
			return sql;
		}

		Map<String, Object> params = (Map<String, Object>) paramObj;

		// Get the view id
		String viewId = MapUtils.getString(params, "viewId");
		if (StringUtils.isEmpty(viewId)) {
			logger.debug("Not a view");
			return result;
		}

		Collection<ViewColumn> customFields = (Collection<ViewColumn>) MapUtils.getObject(params, "customFields");

		// Check if there are any custom field need to inject
		boolean hasCustomFields = CollectionUtils.isNotEmpty(customFields);
		// The placeholders must be stripped even when there is nothing to put in them, or the SQL
		// would carry literal braces to the database.
		if (!hasCustomFields) {
			// Remove the custom field place holder
			logger.debug("No custom fields, remove custom field place hodler");
			result = removeCustomFieldPlaceHolder(result);
			return result;
		}

		// Load all custom field entity definition
		// 1. Mapped field
		// 2. Field id
		List<DynamicEntity> customFieldColumnDefs = new ArrayList<DynamicEntity>();
		// A lookup failure only logs; the fields found before it are still joined, and injection
		// goes on with that partial list.
		try {
			for (DynamicEntity customFieldColumn : ViewModel.getCustomFieldColumnDefinitions(viewId)) {
				String entityName = customFieldColumn.getString("fieldId");
				EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
				if (entityDef != null && !(StringUtils.isBlank(entityDef.getCustomTableName()))) {
					customFieldColumnDefs.add(customFieldColumn);
				} else {
					logger.debug("Entity " + entityName + " does not define a custom table yet");
				}
			}
		} catch (Exception e) {
			logger.error("inject()", "Fail to get custom field column definition", e);
		}

		// Only the first custom table found in the SQL is checked for, so a query that already
		// joins one table is left without joins for the rest.
		boolean containsCustomTable = Boolean.FALSE;
		if (customFieldColumnDefs.size() > 0) {
			// They are custom fields need to inject
			// Check if the SQl already contains custom tables
			if (containsCustomTable(sql, customFieldColumnDefs)) {
				logger.debug("The SQL already contains custom tables, not to inject anymore");
				containsCustomTable = Boolean.TRUE;
			} else if (StringUtils.indexOf(sql, "(+)") > -1) {
				// Irreculable style of injection failure
				logger.error("ERROR", "The SQL contains old style outer join, you have to join custom tables manually.\nCustom fields in this view query will be ignored: " + viewId);
				// Remove custom field place hodler
				result = removeCustomFieldPlaceHolder(result);
				return result;
			}
		} else {
			logger.debug("No custom table is defined for view");
		}

		StringBuilder sqlB = new StringBuilder(result);
		if (!containsCustomTable) {
			injectCustomTables(sqlB, params, customFieldColumnDefs);
		}
		// The select list is injected from customFields even when no joins were added, so these
		// columns must then already resolve in the SQL.
		injectCustomFields(sqlB, customFields);

		return sqlB.toString();
	}

	/**
	 * Remove custom field place holder.
	 * 
	 * <p>
	 * This method is called when it is impossible to inject custom field, which
	 * means it is redundant to keep custom field place holder.
	 * </p>
	 * 
	 * @param sql
	 * @return
	 */
	private String removeCustomFieldPlaceHolder(String sql)
	{
		return StringUtils.replaceEach(sql, new String[] {
				SQL_CUSTOM_FIELDS_PLACE_HOLDER, SQL_GROUP_BY_CUSTOM_FIELDS_PLACE_HOLDER
		}, new String[] {
				"", ""
		});
	}

	/**
	 * This is to check if the original sql already contains the custom table.
	 * 
	 * @param sql
	 * @param customFieldColumnDefs
	 * @return
	 */
	private boolean containsCustomTable(String sql, List<DynamicEntity> customFieldColumnDefs)
	{
		// True as soon as any custom table name appears anywhere in the SQL, case-insensitive,
		// even inside another identifier or a literal.
		boolean result = Boolean.FALSE;

		try {
			for (DynamicEntity customFieldColumn : customFieldColumnDefs) {
				String entityName = customFieldColumn.getString("fieldId");
				EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
				if (entityDef != null && StringUtils.isNotBlank(entityDef.getCustomTableName())) {
					if (StringUtils.containsIgnoreCase(sql, entityDef.getCustomTableName())) {
						result = Boolean.TRUE;
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.error("containsCustomTable()", "Failed to check entity definition", e);
		}

		return result;
	}

	/**
	 * 
	 * 1. Locate the position to insert SQL.<br>
	 * 2. Inject table join sql to the original sql
	 * 
	 * @param sql
	 * @param params
	 * @param customFieldColumnDefs
	 * @return
	 */
	private boolean injectCustomTables(StringBuilder sql, Map<String, Object> params, List<DynamicEntity> customFieldColumnDefs)
	{
		boolean result = Boolean.FALSE;

		// Locate the position to insert SQL
		int injectIdx = sql.indexOf(SQL_CUSTOM_FIELDS_PLACE_HOLDER);
		// With no placeholder the scan starts at " from "; if that is missing too the index stays
		// -1 and the charAt below fails.
		if (injectIdx == -1) {
			injectIdx = StringUtils.indexOfIgnoreCase(sql.toString(), SQL_KEYWORD_FROM);
		} else {
			// Move the index in which the table join will be inserted
			injectIdx += SQL_CUSTOM_FIELDS_PLACE_HOLDER.length();
		}
		// Parentheses are counted so a WHERE inside a subquery is skipped; the scan stops at the
		// first top-level WHERE, or at the end of the SQL.
		int brackets = 0;
		for (; injectIdx < sql.length(); injectIdx++) {
			char c = sql.charAt(injectIdx);
			if (c == '(') {
				// Brackets
				brackets++;
				continue;
			} else if (c == ')') {
				// Brackets
				brackets--;
				continue;
			} else if (brackets > 0) {
				// Inside brackets
				continue;
			} else if (c == 'W' || c == 'w') {
				// Check if the WHERE keyword or not
				if (StringUtils.equalsIgnoreCase(StringUtils.substring(sql.toString(), injectIdx, injectIdx + SQL_KEYWORD_WHERE.length()), SQL_KEYWORD_WHERE)) {
					break;
				}
			}
		}

		// Apply custom field left join
		StringBuilder customSql = new StringBuilder();
		try {
			for (DynamicEntity customFieldColumn : customFieldColumnDefs) {
				String entityName = customFieldColumn.getString("fieldId");
				String entityTableAlias = customFieldColumn.getString("mappedField");
				// Each custom table is aliased as its entity alias plus "_", e.g. "po" is joined
				// as "po_" on po.ID = po_.ID.
				String customTableAlias = entityTableAlias + "_";
				EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
				// A null entity definition here throws, which ends the loop; joins built so far
				// are still inserted.
				customSql.append(" " + "LEFT JOIN " + entityDef.getCustomTableName() + " " + customTableAlias + " " + "ON ").append(entityTableAlias + "." + "ID").append(" = ").append(customTableAlias + "." + "ID");
			}
		} catch (Exception e) {
			logger.error("injectCustomTables()", "Failed to check entity definition", e);
		}

		if (customSql.length() > 0) {
			customSql.append(" ");
			// The join goes in one character before a WHERE, so the space before WHERE
			// stays between the join and the keyword; with no WHERE it goes at the end.
			sql.insert(injectIdx < sql.length() ? injectIdx - 1 : injectIdx, customSql);
		}

		return result;
	}

	/**
	 * Replace custom field place holder in SQL<br>
	 * 
	 * If none such place holder, add custom fields before the FROM statement.
	 * 
	 * @param sql
	 * @param customFields
	 */
	private void injectCustomFields(StringBuilder sql, Collection<ViewColumn> customFields)
	{
		// Prepare custom field SQL
		StringBuilder customFieldSelectSqlBuilder = new StringBuilder();
		StringBuilder customFieldGroupBySqlBuilder = new StringBuilder();
		for (ViewColumn column : customFields) {
			logger.debug("Constructing custom field SELECT SQL: " + column.getFieldId() + " <-> " + column.getMappedField());
			// Each column is aliased with its field id in double quotes, with embedded quotes
			// doubled as SQL needs, e.g. a"b becomes "a""b".
			customFieldSelectSqlBuilder.append(", ").append(column.getMappedField()).append(" as \"").append(StringUtils.replace(column.getFieldId(), "\"", "\"\"")).append("\"");
			logger.debug("Constructing custom field Group By SQL: " + column.getFieldId() + " <-> " + column.getMappedField());
			customFieldGroupBySqlBuilder.append(", ").append(column.getMappedField());
		}
		String customFieldSelectSql = customFieldSelectSqlBuilder.toString();

		// Find the custom field place holder
		int customFieldIdx = sql.indexOf(SQL_CUSTOM_FIELDS_PLACE_HOLDER);
		if (customFieldIdx > -1) {
			logger.debug("Replacing " + SQL_CUSTOM_FIELDS_PLACE_HOLDER);
			// Replace
			sql.replace(customFieldIdx, customFieldIdx + SQL_CUSTOM_FIELDS_PLACE_HOLDER.length(), customFieldSelectSql);
		} else {
			// Insert customer field SQL before the from keyword if no custom
			// field place holder specified
			logger.debug("Insert custom fields SELECT SQL before the ' FROM ' statement.");
			customFieldIdx = StringUtils.indexOfIgnoreCase(sql.toString(), SQL_KEYWORD_FROM);
			// Each entry starts with ", ", so it is meant to follow an existing select item
			// directly before FROM.
			sql.insert(customFieldIdx, customFieldSelectSql);
		}

		// Find the custom field group by place holder
		int groupByIdx = sql.indexOf(SQL_GROUP_BY_CUSTOM_FIELDS_PLACE_HOLDER);
		// The GROUP BY placeholder is only replaced, never added, so grouped queries must carry it
		// themselves.
		if (groupByIdx > -1) {
			logger.debug("Replacing " + SQL_GROUP_BY_CUSTOM_FIELDS_PLACE_HOLDER);
			// Replace
			sql.replace(groupByIdx, groupByIdx + SQL_GROUP_BY_CUSTOM_FIELDS_PLACE_HOLDER.length(), customFieldGroupBySqlBuilder.toString());
		}
	}

}
