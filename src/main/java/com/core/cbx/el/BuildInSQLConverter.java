/*
 * Turns built-in expression functions into SQL text for a query's WHERE clause. Each public
 * convert method takes the argument text out of the call's parentheses and checks how many
 * arguments there are. It then resolves entity fields to table and column names through
 * EntityDefManager and joins the pieces into SQL. Column references come back as "{TABLE}.COLUMN",
 * with the table name in braces. List arguments are evaluated with MVEL against the context's user
 * and entity, then inlined as quoted literals.
 */
package com.core.cbx.el;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.el.exception.ExpressionException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.user.CntUser;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.mvel2.MVEL;

public final class BuildInSQLConverter {

	/**
	 * Matches this function called with three comma-separated arguments made of word characters,
	 * dots and single quotes; group 2 captures the argument text, and the outer "+" lets
	 * consecutive calls match as one run.
	 */
	public final static String REG_IS_ONE_OF = "(" + CoreEL.BUILD_IN_IS_ONE_OF
			+ "\\(" + "(\\s*[\\w\\d\\.']+\\s*,\\s*[\\w\\d\\.']+\\s*,\\s*[\\w\\d\\.']+\\s*)" + "\\))+";

	/**
	 * Same shape as REG_IS_ONE_OF, but with exactly one argument.
	 */
	public final static String REG_IS_OR_CHILD_OF_USER_HCL_NODES = "(" + CoreEL.BUILD_IN_IS_OR_CHILD_OF_USER_HCL_NODES
			+ "\\(" + "(\\s*[\\w\\d\\.']+\\s*)" + "\\))+";
	/**
	 * Four arguments; only the first argument's character set includes single quotes.
	 */
	public final static String REG_IS_ALL_OF = "(" + CoreEL.BUILD_IN_IS_ALL_OF + "\\("
			+ "(\\s*[\\w\\d\\.']+\\s*,\\s*[\\w\\d\\.]+\\s*,\\s*[\\w\\d\\.]+\\s*,\\s*[\\w\\d\\.]+\\s*)" + "\\))+";

	/**
	 * Four arguments, each of which may contain single quotes.
	 */
	public final static String REG_IS_ANY_OF = "(" + CoreEL.BUILD_IN_IS_ANY_OF + "\\("
			+ "(\\s*[\\w\\d\\.']+\\s*,\\s*[\\w\\d\\.']+\\s*,\\s*[\\w\\d\\.']+\\s*,\\s*[\\w\\d\\.']+\\s*)" + "\\))+";

	/**
	 * The first argument is word characters and dots; the second is any run of non-whitespace.
	 * Group 2 holds only the leading whitespace.
	 */
	public final static String REG_LIKES = "(" + CoreEL.BUILD_IN_LIKES + "\\(" + "(\\s*)[\\w\\d\\.]+\\s*,\\s*\\S*\\s*"
			+ "\\))+";

	public final static String REG_MOD = "(" + CoreEL.BUILD_IN_MOD + "\\(" + "(\\s*)[\\w\\d\\.]+\\s*,\\s*\\S*\\s*"
			+ "\\))+";

	public final static String REG_NUM_DAYS_FROM_TO = "(" + CoreEL.BUILD_IN_NUM_DAYS_FROM_TO + "\\("
			+ "(\\s*)[\\w\\d\\.]+\\s*,\\s*\\S*\\s*" + "\\))+";

	// ANY OF nested query table alias
	private static final String TABLE_ALIAS_4_IS_ANY_OF = "anyOfTab";

	/**
	 * Holds static methods only and is never instantiated.
	 */
	private BuildInSQLConverter() {
	}

	/**
	 * Builds an EXISTS clause that is true when the HCL node reached from the argument is one of
	 * the current user's cached nodes or lies below one of them. The argument is a dotted path:
	 * part 1 is a field on the context entity, and part 2 is used only when that field points to a
	 * non-HclNode entity.
	 */
	public static String convertIsOrChildOfUserHclNodes(String expression, ExpressionContext context)
			throws ExpressionException {

		// The user comes from AuthenticationUtil here, not from the context.
		CntUser cntUser = AuthenticationUtil.getUser();
		// a user working outside their own domain is not restricted
		if (!StringUtils.equals(cntUser.getDomainId(), cntUser.getWorkingDomainId()))
			return "1=1";

		String[] params = getExpressionParameters(expression);
		if (params.length != 1)
			throw new ExpressionException("010002", "Invalid expression, incorrect parameters number. ");

		// The path needs at least two dot-separated parts, and three for the second-level case;
		// "entity.node" splits into ["entity", "node"].
		String[] varComponents = StringUtils.split(params[0], ".");
		String joinSQL = "";
		String whereSQL = "";

		try {
			String entityName = context.getEntity().getEntityName();
			String fieldId = varComponents[1];
			EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
			FieldDefinition fieldDef = entityDef.getFieldDefinition(fieldId);
			if (!EntityDefModel.isEntityType(fieldDef.getFieldType())) {
				throw new ExpressionException("010004",
						"Unsupported conversion: varComponents[1](" + varComponents[1] + ") is not an entity type");
			}
			// Direct case: the context entity's column holds the HCL node ID, so it is compared
			// with e0_.ID and no join is needed.
			if (StringUtils.equals("HclNode", fieldDef.getEntityLookup())) {
				// use the first field
				whereSQL = getColumnNameWithAliasPlaceHolder(entityName, fieldId) + " = e0_.ID";
			} else {
				// make sure the entity lookup is an HCL node entity
				String entityName2 = fieldDef.getEntityLookup();
				String fieldId2 = varComponents[2];
				EntityDefinition entityDef2 = EntityDefManager.getLatestEntityDefinition(entityName2);
				FieldDefinition fieldDef2 = entityDef2.getFieldDefinition(fieldId2);
				if (!EntityDefModel.isEntityType(fieldDef2.getFieldType())) {
					throw new ExpressionException("010004", "Unsupported conversion: varComponents[2](" + varComponents[2]
							+ ") is not an entity type");
				}
				if (StringUtils.equals("HclNode", fieldDef2.getEntityLookup())) {
					// second-level lookup to HclNode entity: join through the second field
					joinSQL = "INNER JOIN " + EntityDefManager.getTableName(entityName2, fieldId2) + " e3_ ON e3_."
							+ fieldDef2.getColumnName() + " = e0_.ID ";
					// Here the context entity's column points at the intermediate row e3_, whose
					// HCL node column was joined to e0_.ID.
					whereSQL = getColumnNameWithAliasPlaceHolder(entityName, fieldId) + " = e3_.ID";
				} else {
					throw new ExpressionException("010004", "Unsupported conversion: varComponents[2] (" + varComponents[2]
							+ ") is not an HCL Node entity");
				}
			}
		} catch (DataException e) {
			// Every definition lookup failure becomes code 010003, with no message or cause
			// attached.
			throw new ExpressionException("010003");
		}

		String quotedUserId = "'" + AuthenticationUtil.getUser().getId() + "'";

		// e0_ is the node being checked. The inner EXISTS looks for a user-cached node e2_ in the
		// same hierarchy at the same or a higher level that is e0_ itself or whose ID appears as a
		// substring of e0_'s LINEAGE.
		String sql = "EXISTS (" + "SELECT 1 "
				+ "FROM CNT_HCL_NODE e0_ "
				+ joinSQL
				+ "WHERE " + whereSQL + " AND "
				+ "EXISTS ( "
					+ "SELECT 1 "
					+ "FROM CNT_USER_CACHE_HCL_NODE e1_ "
					+ "INNER JOIN CNT_HCL_NODE e2_ ON e2_.ID = e1_.HCL_NODE_ID "
					+ "WHERE e1_.USER_ID = " + quotedUserId + " AND "
					+ "e2_.HCL_ID = e0_.HCL_ID AND "
					+ "e2_.NODE_LEVEL <= e0_.NODE_LEVEL AND ( "
						+ "e0_.ID = e2_.ID OR "
						+ "INSTR(e0_.LINEAGE, e2_.ID) > 0"
					+ ") "
				+ ")"
			+ ")";

		return sql;
	}

	/**
	 * Produces "{TABLE}.COLUMN IN (...)". For example, with a list whose two elements have code
	 * values A and B, it gives "{T}.COL IN ('A','B')". The third argument must be quoted, because
	 * the attribute name is read from between single quotes.
	 */
	public static String convertIsOneOf(String expression, ExpressionContext context) throws ExpressionException {

		String[] params = getExpressionParameters(expression);
		if (3 != params.length)
			throw new ExpressionException("010002", "Invalid expression, incorrect parameters number. ");

		String columnName = getColumnNameWithAliasPlaceHolder(context.getEntity().getEntityName(),
				convertEntityProperty(params[0]));
		String objList = StringUtils.trim(params[1]);
		String attribute = StringUtils.substringBetween(StringUtils.trim(params[2]), "'", "'");
		return columnName + " IN (" + extractListObjs(objList, attribute, context) + ")";
	}

	/**
	 * Takes the text between the first "(" and the next ")", then splits it on commas without
	 * trimming. Empty parentheses give one empty parameter, and a comma inside a quoted value
	 * splits that value into two parameters.
	 */
	private static String[] getExpressionParameters(String expression) {
		return StringUtils.substringsBetween(StringUtils.trim(expression), "(", ")")[0].split(",");
	}

	/**
	 * The first two arguments are uppercased into TABLE.COLUMN directly, not resolved through
	 * entity definitions or braced. For example, (tags, 'name', list, 'code') gives
	 * "FN_IS_ALL_OF(TAGS.NAME, 'x','y')", with each list value passed as a separate argument.
	 */
	public static String convertIsAllOf(String expression, ExpressionContext context) throws ExpressionException {

		String[] params = getExpressionParameters(expression);
		if (4 != params.length)
			throw new ExpressionException("010002", "Invalid expression, incorrect parameters number. ");

		String listValueObjs = StringUtils.trim(params[0]);
		String valueAttribute = StringUtils.substringBetween(StringUtils.trim(params[1]), "'", "'");

		String listObjs = StringUtils.trim(params[2]);
		String attribute = StringUtils.substringBetween(StringUtils.trim(params[3]), "'", "'");
		String tableName = StringUtils.upperCase(listValueObjs);
		String columnName = StringUtils.upperCase(valueAttribute);
		String values = extractListObjs(listObjs, attribute, context);

		return "FN_IS_ALL_OF(" + tableName + "." + columnName + ", " + values + ")";
	}

	/**
	 * Produces an EXISTS subquery over the child table of a collection field. Argument 1 names
	 * that field on the context entity, argument 2 the child field to compare, and arguments 3 and
	 * 4 the list and attribute that supply the values.
	 */
	public static String convertIsAnyOf(String expression, ExpressionContext context) throws ExpressionException {

		String[] params = getExpressionParameters(expression);
		if (4 != params.length)
			throw new ExpressionException("010002", "Invalid expression, incorrect parameters number. ");
		String result = "";
		try {
			String valueList = StringUtils.trim(params[0].trim());
			String valueField = StringUtils.substringBetween(StringUtils.trim(params[1]), "'", "'");
			String objList = StringUtils.trim(params[2].trim());
			String field = StringUtils.substringBetween(StringUtils.trim(params[3]), "'", "'");
			String values = extractListObjs(objList, field, context);
			// The header table is resolved from the context entity's "id" field, and the
			// subquery's foreign key is correlated to it.
			String hdrTableName = EntityDefManager.getTableName(context.getEntity().getEntityName(), "id");
			FieldDefinition fieldDef = EntityDefManager.getFieldDefinition(context.getEntity().getEntityName(),
					context.getEntity().getEntityVersion(), StringUtils.replace(valueList, CoreEL.EXP_ENTITY_PREFIX, ""));
			String childEntityName = fieldDef.getEntityLookup();
			String childFK = fieldDef.getEntityLookupKey();
			// The child definition is read at version 1, while the collection field uses the
			// context entity's own version.
			EntityDefinition childEntityDef = EntityDefManager.getEntityDefinition(childEntityName, 1);
			String tableName = EntityDefManager.getTableName(childEntityName, childFK);
			String fkColumnName = EntityDefManager.getDBColumnName(childEntityDef.getEntityName(), childFK);
			String childQueryField = EntityDefManager.getDBColumnName(childEntityDef.getEntityName(), valueField);

			// The result looks like "( EXISTS (SELECT 1 FROM CHILD anyOfTab WHERE anyOfTab.VAL
			// IN('a','b') AND anyOfTab.FK = {HDR}.ID))".
			result = "( EXISTS (" + "SELECT 1 " + "FROM " + tableName + " " + TABLE_ALIAS_4_IS_ANY_OF + " "
					+ "WHERE " + TABLE_ALIAS_4_IS_ANY_OF + "." + childQueryField + " " + "IN(" + values + ") AND "
					+ TABLE_ALIAS_4_IS_ANY_OF + "." + fkColumnName + " = {" + hdrTableName + "}.ID)" + ")";

		} catch (DataException e) {
			throw new ExpressionException("010003", "Fail to retrieve entity definition. ", e);
		}

		return result;
	}

	/**
	 * The second argument is appended unchanged after LIKE, so it must already be an SQL literal
	 * such as 'A%'.
	 */
	public static String convertLikes(String expression, ExpressionContext context) throws ExpressionException {

		String[] params = getExpressionParameters(expression);
		if (2 != params.length)
			throw new ExpressionException("010002", "Invalid expression, incorrect parameters number. ");

		String columnName = getColumnNameWithAliasPlaceHolder(context.getEntity().getEntityName(),
				convertEntityProperty(params[0]));
		return columnName + " LIKE " + StringUtils.trim(params[1]);
	}

	/**
	 * With a second argument of 3, the result is "{T}.COL%3".
	 */
	public static String convertMod(String expression, ExpressionContext context) throws ExpressionException {

		String[] params = getExpressionParameters(expression);
		if (2 != params.length)
			throw new ExpressionException("010002", "Invalid expression, incorrect parameters number. ");

		String columnName = getColumnNameWithAliasPlaceHolder(context.getEntity().getEntityName(),
				convertEntityProperty(StringUtils.trim(params[0])));
		return columnName + "%" + StringUtils.trim(params[1]);
	}

	/**
	 * The first argument is the start date and the second the end; the result is end minus start,
	 * each wrapped in TO_DATE.
	 */
	public static String convertNumDaysFromTo(String expression, ExpressionContext context) throws ExpressionException {

		String[] params = getExpressionParameters(expression);
		if (2 != params.length)
			throw new ExpressionException("010002", "Invalid expression, incorrect parameters number. ");

		String dateFr = getColumnNameWithAliasPlaceHolder(context.getEntity().getEntityName(),
				convertEntityProperty(params[0]));
		String dateTo = getColumnNameWithAliasPlaceHolder(context.getEntity().getEntityName(),
				convertEntityProperty(params[1]));
		return "((TO_DATE(" + dateTo + ") - " + "TO_DATE(" + dateFr + "))" + ")";
	}

	/**
	 * Reads the list's size through CoreEL, then runs an MVEL loop that writes each element's
	 * attribute into a String array of that size. The variables user, entity, assemble and count
	 * are passed to the script. The values are joined as comma-separated quoted literals, for
	 * example O'Neil and Smith become 'O''Neil','Smith'.
	 */
	private static String extractListObjs(String objList, String attribute, ExpressionContext context)
			throws ExpressionException {

		if (StringUtils.isEmpty(objList) || StringUtils.isEmpty(attribute) || null == context) {
			throw new ExpressionException("010002", "At least one parameter is null.");
		}

		// The script's result is cast to Integer, so the list expression must support size().
		int size = (Integer) CoreEL.evaluate("return " + objList + ".size();", context);
		String[] assemble = new String[size];

		Map<String, Object> param = new HashMap<>();
		param.put("user", context.getUser());
		param.put("entity", context.getEntity());
		param.put("assemble", assemble);
		param.put("count", 0);
		String expression = "count=0; foreach (obj : " + objList + ") { " + "assemble[count] = obj." + attribute + "; "
				+ "count++;} " + "return assemble; ";

		// The array placed in the map is filled by the script and returned as its result.
		assemble = (String[]) MVEL.eval(expression, param);

		StringBuffer result = new StringBuffer("");

		for (int i = 0; i < assemble.length; i++) {
			// escape single quotes so values cannot break out of the SQL literal
			String value = StringUtils.replace(assemble[i], "'", "''");
			result.append("'" + value + ((i + 1 != assemble.length) ? "'," : "'"));
		}

		// An empty list yields '' so that "IN ('')" is still valid SQL.
		return result.length() > 0 ? result.toString() : "''";
	}

	/**
	 * Removes every occurrence of the entity prefix, not only a leading one, and leaves the field
	 * path.
	 */
	private static String convertEntityProperty(String expression) throws ExpressionException {

		expression = StringUtils.replace(StringUtils.trim(expression), CoreEL.EXP_ENTITY_PREFIX, "");

		return expression;
	}

	/**
	 * Only the first dot segment is resolved, so "a.b" looks up field a. Any DataException becomes
	 * code 010003 with its cause attached.
	 */
	private static String getColumnNameWithAliasPlaceHolder(String entityName, String fieldId)
			throws ExpressionException {

		String tableName = "";
		String columnName = "";

		try {
			String field = StringUtils.contains(fieldId, ".") ? StringUtils.split(fieldId, ".")[0] : fieldId;

			tableName = EntityDefManager.getTableName(entityName, field);
			columnName = EntityDefManager.getDBColumnName(entityName, field);
		} catch (DataException e) {
			throw new ExpressionException("010003", "Fail to retrieve entity definition. ", e);
		}

		// The table name is wrapped in braces and the column name is left bare.
		return "{" + tableName + "}." + columnName;
	}

}
