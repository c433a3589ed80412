/*
 * Compiles MVEL expressions and runs them against an ExpressionContext. When the class loads, a
 * fixed set of ELBuildIn helper methods is registered as importable functions in one shared parser
 * context. Compiled forms are cached by their exact expression text, so repeated calls with the
 * same string reuse one compiled object. evaluate returns the raw result. evaluateBoolean first
 * rewrites a lone "=" into "==" and then reads the result as a Boolean. Any failure during
 * evaluation is rethrown as ExpressionException.
 */
package com.core.cbx.el;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.el.exception.ExpressionException;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;

public final class CoreEL {

	public final static String BUILD_IN_LIKES = "likes";
	public final static String BUILD_IN_MOD = "mod";
	public final static String BUILD_IN_IS_ONE_OF = "isOneOf";
	public final static String BUILD_IN_IS_ANY_OF = "isAnyOf";
	public final static String BUILD_IN_IS_ALL_OF = "isAllOf";
	public final static String BUILD_IN_IS_OR_CHILD_OF_USER_HCL_NODES = "isOrChildOfUserHclNodes";
	public final static String BUILD_IN_NUM_DAYS_FROM_TO = "numDaysFromTo";
	public final static String DB_BOOLEAN_TRUE = "1";

	public final static String REG_USER = "(user\\.([a-zA-Z0-9]+))+";
	public final static String REG_ENTITY = "(entity\\.([a-zA-Z0-9]+))+";
	public final static String EXP_ENTITY_PREFIX = "entity.";

	public final static String SYS_DATE = "SYS_DATE";
	public final static String BUILD_IN_GET_DATE = "getDate";
	public final static String BUILD_IN_GET_DATETIME = "getDateTime";

	/**
	 * Shared by every compilation, so the imports below must be registered before the first
	 * expression is compiled; declaring it above the static block ensures that.
	 */
	private final static ParserContext ctx = new ParserContext();
	private final static CNTLogger LOGGER = LogFactory.getLogger(CoreEL.class);

	static {
		// Each lookup names exact parameter types. If one fails, that function and all later ones
		// are left unregistered, and the error is only logged, so the class still loads.
		try {
			ctx.addImport(BUILD_IN_IS_ONE_OF, ELBuildIn.class.getMethod(BUILD_IN_IS_ONE_OF, String.class, List.class,
					String.class));
			ctx.addImport(BUILD_IN_IS_OR_CHILD_OF_USER_HCL_NODES, ELBuildIn.class
					.getMethod(BUILD_IN_IS_OR_CHILD_OF_USER_HCL_NODES, Object.class));
			ctx.addImport(BUILD_IN_IS_ALL_OF, ELBuildIn.class.getMethod(BUILD_IN_IS_ALL_OF, List.class, String.class,
					List.class, String.class));
			ctx.addImport(BUILD_IN_IS_ANY_OF, ELBuildIn.class.getMethod(BUILD_IN_IS_ANY_OF, List.class, String.class,
					List.class, String.class));
			ctx.addImport(BUILD_IN_LIKES, ELBuildIn.class.getMethod(BUILD_IN_LIKES, String.class, String.class));
			ctx.addImport(BUILD_IN_MOD, ELBuildIn.class.getMethod(BUILD_IN_MOD, Integer.class, Integer.class));
			ctx.addImport(BUILD_IN_NUM_DAYS_FROM_TO, ELBuildIn.class.getMethod(BUILD_IN_NUM_DAYS_FROM_TO,
					DateTime.class, DateTime.class));
			ctx.addImport(BUILD_IN_GET_DATE, ELBuildIn.class.getMethod(BUILD_IN_GET_DATE, DateTime.class, int.class));
			ctx.addImport(BUILD_IN_GET_DATETIME, ELBuildIn.class.getMethod(BUILD_IN_GET_DATETIME, DateTime.class,
					int.class, int.class, int.class, int.class));
		} catch (SecurityException e) {
			LOGGER.error("ERROR", "Cannot import build-in functions", e);
		} catch (NoSuchMethodException e) {
			LOGGER.error("ERROR", "Cannot import build-in functions", e);
		}
	}

	// Compiled expressions cache
	private static Map<String, Serializable> compiledExpsCache = new ConcurrentHashMap<String, Serializable>();

	private CoreEL() {
	}

	/**
	 * On a miss, compiles with ctx and caches the result. Two threads missing the same text at
	 * once may both compile, and the later put is kept. A null expression makes the
	 * ConcurrentHashMap lookup throw.
	 */
	private static Serializable getCompiledExp(String expression) {
		if (null == compiledExpsCache.get(expression)) {
			Serializable compile = MVEL.compileExpression(expression, ctx);
			compiledExpsCache.put(expression, compile);
			return compile;
		}
		return compiledExpsCache.get(expression);
	}

	public static boolean validate(String expression) {
		return true;
	}

	/**
	 * Evaluate the given EL expression based on the assigned ExpressionContext
	 * object.
	 * 
	 * @return the evaluated result.
	 */
	public static Object evaluate(String expression, ExpressionContext context) throws ExpressionException {
		try {
			return MVEL.executeExpression(getCompiledExp(expression), context);
		} catch (Exception e) {
			// Null-expression and compile errors from getCompiledExp land here too, not only
			// runtime errors.
			throw new ExpressionException("010001", "Exception occur when evaluate expression : " + expression, e);
		}
	}
	/**
	 * Evaluate the given EL expression based on the assigned ExpressionContext
	 * object. Convert a lone "=" to "==" prior to evaluate, leaving "!=", "==",
	 * "<=" and ">=" unchanged.
	 */
	public static Boolean evaluateBoolean(String expression, ExpressionContext context) throws ExpressionException {
		try {
			String convertedExp = StringUtils.replace(expression, "!=", "NOT-EQUALS");
			// Replaces an "=" only when it is neither preceded by =, <, > or ! nor followed by
			// "=". For example, "x=3" becomes "x==3", while "x>=3" and "x==3" stay unchanged.
			convertedExp = convertedExp.replaceAll("(?<![=<>!])=(?!=)", "==");
			convertedExp = StringUtils.replace(convertedExp, "NOT-EQUALS", "!=");
			// The cache key is the converted text, so "x=3" and "x==3" share one entry.
			Object result = MVEL.executeExpression(getCompiledExp(convertedExp), context);
			
			// A null result throws here and is wrapped below. Any text other than "true" (ignoring
			// case) yields false.
			return Boolean.valueOf(result.toString());
		} catch (Exception e) {
			throw new ExpressionException("010001", "Exception final occur when evaluate expression : " + expression,
					e);
		}
	}
}
