package com.core.cbx.mybatis.plugin.sql;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class TableAliasParseInjector implements SqlInjector
{

	/**
	 * Expects upper-case input: a FROM, JOIN or comma, then pairs of table and alias, then the
	 * keyword that ends the list.
	 */
	private final static String REGEX_TABLE_ALIAS = "(FROM|JOIN|,)(\\s)+([A-Z0-9_]+(\\s)+[A-Z0-9_]+[,| ]*)+(\\s)+(JOIN|WHERE|INNER|LEFT|OUTER|ON|ORDER)";
	/**
	 * An alias already registered with this prefix is not overwritten by
	 * later matches of the same table.
	 */
	private final static String ATTR_MAIN_ALIAS_PREFIX = "main_";

	/**
	 * Default constructor
	 */
	public TableAliasParseInjector() {
	}

	/**
	 * Parse the table alias
	 */
	@Override
	public String inject(String sql, Map<String, Object> parameters)
	{
		boolean parseTableAlias = BooleanUtils.toBooleanDefaultIfNull(((Boolean) parameters.get("parseTableAlias")), Boolean.FALSE);

		// Parsing runs if the SQL has alias placeholders in braces or a caller asked for it
		// through parseTableAlias.
		if(StringUtils.contains(sql, "{") || parseTableAlias) {
			parameters.put("tableAlias", this.getTableAlias(sql));
		}
		return sql;
	}

	/*
	 * Collect table names and their aliases from the FROM and JOIN clauses.
	 */
	private Map<String, String> getTableAlias(String sql)
	{
		Map<String, String> tableAlias = new HashMap<String, String>();
		Pattern pattern = Pattern.compile(REGEX_TABLE_ALIAS);
		Matcher matcher = pattern.matcher(StringUtils.upperCase(sql));

		boolean result = matcher.find();

		if (result) {
			do {
				String word = matcher.group();
				String[] searchList = {
						"FROM", "JOIN", " WHERE", " INNER", " LEFT", " OUTER", " ON", " ORDER", ","
				};
				String[] replacementList = {
						" ", " ", " ", " ", " ", " ", " ", " ", " "
				};
				word = StringUtils.replaceEach(word, searchList, replacementList);
				String[] data = StringUtils.split(word, " ");
				// Words are read in pairs of table and alias; an odd word left at the end is
				// ignored.
				for (int i = 0; i < data.length / 2; i++) {
					// The first string is table name
					String tableName = data[i * 2];
					// The second string is alias
					String alias = data[i * 2 + 1];
					// An alias starting with "main_" stays in place once set, so a later join of
					// the same table does not take it over.
					if (StringUtils.isNotEmpty(alias) && !StringUtils.startsWithIgnoreCase(tableAlias.get(tableName), ATTR_MAIN_ALIAS_PREFIX)) {
						tableAlias.put(tableName, alias);
					}
				}
				// Get next search result
				result = matcher.find();
			} while (result);// end of while
		}

		return tableAlias;
	}
	
}
