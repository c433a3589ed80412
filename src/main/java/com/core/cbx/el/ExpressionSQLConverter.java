/*
 * Turns a filter text that mixes expression syntax with SQL into plain SQL. convert first rewrites
 * $ANY and true, then splits the text at & and | characters into units. Units that call a built-in
 * function go to BuildInSQLConverter through a per-function method; the rest get user values
 * inlined as quoted literals and entity fields mapped to placeholder-qualified column names. Each
 * converted unit replaces its source text in the whole expression, and operators such as && and ==
 * are mapped to SQL last, so grouping brackets and logic operators from the input survive into the
 * output.
 */
package com.core.cbx.el;

import com.core.cbx.common.util.RegularUtil;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.el.exception.ExpressionException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * The Expression and SQL can be mixed in the Field Restriction.
 * This class will convert the Expression SQL to standard SQL (pure SQL).
 */
public final class ExpressionSQLConverter {

    /**
     * Names of the built-in functions; isBuildIn treats a unit as built-in when it contains one of
     * these followed by an opening bracket.
     */
    private static List<String> buildIns = new ArrayList<String>();

    static {
        buildIns.add("likes");
        buildIns.add("mod");
        buildIns.add("isOneOf");
        buildIns.add("isAnyOf");
        buildIns.add("isAllOf");
        buildIns.add("isOrChildOfUserHclNodes");
        buildIns.add("numDaysFromTo");


    }

    private ExpressionSQLConverter() {

    }

    /**
     * Simple units are replaced before built-in ones and operators are mapped only at the end, so
     * the && and || between units stay in the text while it is rewritten piece by piece. For
     * example, entity.a == 'X' && likes(entity.b, 'y') splits into entity.a == 'X' and the likes
     * call; the first becomes a bracketed comparison on a placeholder column using =, the second
     * goes to convertLike, and the final pass turns && into AND.
     */
    public static String convert(final String expression, final ExpressionContext context) throws ExpressionException {
        String convertedExp = preConvert(expression, context);
        List<String> simpleExpUnits = new ArrayList<String>();
        List<String> buildInExpUnits = new ArrayList<String>();

        extractExpUnits(convertedExp, simpleExpUnits, buildInExpUnits);

        for (String unit : simpleExpUnits) {
            String converted = convertSimpleExp(unit, context);
            // StringUtils.replace swaps every occurrence, so a unit whose text repeats in the
            // expression is converted everywhere at once.
            convertedExp = StringUtils.replace(convertedExp, unit, converted);
        }

        // A unit goes to the first method whose name it contains; likes and mod are matched with
        // their bracket, the others by bare name, and a unit matching none is replaced by the
        // empty string.
        for (String unit : buildInExpUnits) {
            String converted = "";
            if (StringUtils.contains(unit, "likes(")) {
                converted = convertLike(unit, context);
            } else if (StringUtils.contains(unit, "mod(")) {
                converted = convertMod(unit, context);
            } else if (StringUtils.contains(unit, "isOneOf")) {
                converted = convertIsOneOf(unit, context);
            } else if (StringUtils.contains(unit, "isOrChildOfUserHclNodes")) {
                converted = convertIsOrChildOfHclNodes(unit, context);
            } else if (StringUtils.contains(unit, "isAnyOf")) {
                converted = convertIsAnyOf(unit, context);
            } else if (StringUtils.contains(unit, "isAllOf")) {
                converted = convertIsAllOf(unit, context);
            } else if (StringUtils.contains(unit, "numDaysFromTo")) {
                converted = convertNumDaysFromTo(unit, context);
            }

            convertedExp = StringUtils.replace(convertedExp, unit, converted);
        }
        convertedExp = postConvert(convertedExp, context);
        return convertedExp;
    }

    public static Restriction toRestriction(final String expression, final ExpressionContext context) throws ExpressionException {
        try {
            // A DataException from building the restriction is rethrown as an ExpressionException
            // with code 010001.
            return Restriction.sqlRestriction(convert(expression, context), null);
        } catch (DataException e) {
            throw new ExpressionException("010001", "Expression Exception", e);
        }
    }

    private static String preConvert(String expression, final ExpressionContext context) {
        // $ANY becomes an always-true comparison, and Boolean.TRUE.toString() is "true", so every
        // occurrence of that text becomes 1.
        expression = StringUtils.replace(expression, "$ANY", "1 = 1");
        expression = StringUtils.replace(expression, Boolean.TRUE.toString(), "1");
        return expression;
    }

    private static String postConvert(String expression, final ExpressionContext context) throws ExpressionException {
        expression = convertOperator(expression);
        return expression;
    }

    private static String convertIsOneOf(final String expression, final ExpressionContext context) throws ExpressionException {
        // Matches calls with exactly three arguments made of word characters, dots and single
        // quotes; each is replaced by the SQL from BuildInSQLConverter, and the whole unit is
        // wrapped in brackets.
        String[] isOneOfExps = RegularUtil.extract("(isOneOf\\((\\s*[\\w\\d\\.']+\\s*,\\s*[\\w\\d\\.']+\\s*,\\s*[\\w\\d\\.']+\\s*)\\))+", expression);
        String convertedExp = expression;
        for (int i = 0; i < isOneOfExps.length; i++) {
            convertedExp = StringUtils.replace(convertedExp, isOneOfExps[i], BuildInSQLConverter.convertIsOneOf(isOneOfExps[i], context));
            convertEntityProperty(convertedExp);

        }
        return "(" + convertedExp + ")";
    }

    private static String convertLike(final String expression, final ExpressionContext context) throws ExpressionException {
        // The first argument must be word characters or dots; the second is any run of non-space
        // characters before the closing bracket.
        String[] likeExps = RegularUtil.extract("(likes\\((\\s*)[\\w\\d\\.]+\\s*,\\s*\\S*\\s*\\))+", expression);
        String convertedExp = expression;
        for (int i = 0; i < likeExps.length; i++) {
            convertedExp = StringUtils.replace(convertedExp, likeExps[i], BuildInSQLConverter.convertLikes(likeExps[i], context));
        }
        return "(" + convertedExp + ")";
    }

    private static String convertMod(final String expression, final ExpressionContext context) throws ExpressionException {
        // Same argument shape as likes; the result is bracketed so it groups as one term.
        String[] modExps = RegularUtil.extract("(mod\\((\\s*)[\\w\\d\\.]+\\s*,\\s*\\S*\\s*\\))+", expression);
        String convertedExp = expression;
        for (int i = 0; i < modExps.length; i++) {
            convertedExp = StringUtils.replace(convertedExp, modExps[i], BuildInSQLConverter.convertMod(modExps[i], context));
        }
        return "(" + convertedExp + ")";
    }

    private static String convertIsOrChildOfHclNodes(final String expression, final ExpressionContext context) throws ExpressionException {
        // Takes a single argument; unlike likes and mod, the result is not wrapped in brackets,
        // and any entity. prefix left in it is removed afterwards.
        String[] isChildOf = RegularUtil.extract("(isOrChildOfUserHclNodes\\((\\s*[\\w\\d\\.']+\\s*)\\))+", expression);
        String convertedExp = expression;
        for (int i = 0; i < isChildOf.length; i++) {
            convertedExp = StringUtils.replace(convertedExp, isChildOf[i], BuildInSQLConverter.convertIsOrChildOfUserHclNodes(isChildOf[i], context));
        }

        convertedExp = convertEntityProperty(convertedExp);
        return convertedExp;
    }

    private static String convertIsAnyOf(final String expression, final ExpressionContext context) throws ExpressionException {
        // Requires exactly four arguments; afterwards any user properties in the SQL become quoted
        // values and entity. prefixes are removed.
        String[] isAnyOfExps = RegularUtil.extract("(isAnyOf\\((\\s*[\\w\\d\\.']+\\s*,\\s*[\\w\\d\\.']+\\s*,\\s*[\\w\\d\\.']+\\s*,\\s*[\\w\\d\\.']+\\s*)\\))+", expression);
        String convertedExp = expression;
        for (int i = 0; i < isAnyOfExps.length; i++) {
            convertedExp = StringUtils.replace(convertedExp, isAnyOfExps[i], BuildInSQLConverter.convertIsAnyOf(isAnyOfExps[i], context));
        }
        convertedExp = convertUserProperty(convertedExp, context);
        convertedExp = convertEntityProperty(convertedExp);
        return convertedExp;
    }

    private static String convertIsAllOf(final String expression, final ExpressionContext context) throws ExpressionException {
        // Same four-argument shape and follow-up steps as isAnyOf, but delegates to the isAllOf
        // conversion.
        String[] isAllOfExps = RegularUtil.extract("(isAllOf\\((\\s*[\\w\\d\\.']+\\s*,\\s*[\\w\\d\\.']+\\s*,\\s*[\\w\\d\\.']+\\s*,\\s*[\\w\\d\\.']+\\s*)\\))+", expression);
        String convertedExp = expression;
        for (int i = 0; i < isAllOfExps.length; i++) {
            convertedExp = StringUtils.replace(convertedExp, isAllOfExps[i], BuildInSQLConverter.convertIsAllOf(isAllOfExps[i], context));
        }
        convertedExp = convertUserProperty(convertedExp, context);
        convertedExp = convertEntityProperty(convertedExp);
        return convertedExp;
    }

    private static String convertNumDaysFromTo(final String expression, final ExpressionContext context) throws ExpressionException {
        // Two arguments in the same shape as likes; user properties and entity prefixes in the
        // result are then resolved as for isAnyOf.
        String[] numDaysFromToExps = RegularUtil.extract("(numDaysFromTo\\((\\s*)[\\w\\d\\.]+\\s*,\\s*\\S*\\s*\\))+", expression);
        String convertedExp = expression;
        for (int i = 0; i < numDaysFromToExps.length; i++) {
            convertedExp = StringUtils.replace(convertedExp, numDaysFromToExps[i], BuildInSQLConverter.convertNumDaysFromTo(numDaysFromToExps[i], context));
        }
        convertedExp = convertUserProperty(convertedExp, context);
        convertedExp = convertEntityProperty(convertedExp);
        return convertedExp;
    }


    /*
     * Replaces user properties with their quoted values and the first entity property
     * with its column name behind a table alias placeholder, then maps the operators to SQL.
     */
    private static String convertSimpleExp(final String expression, final ExpressionContext context) throws ExpressionException {

        String convertedExp = convertUserProperty(expression, context);

        // For entity.a > entity.b, only entity.a becomes {table}.column; the later prefix strip
        // leaves the second field as plain b.
        String[] fieldId = RegularUtil.extract("(entity\\.([a-zA-Z0-9]+))+", convertedExp);
        try {
            if (fieldId.length > 0) {
                convertedExp = StringUtils.replace(convertedExp, fieldId[0], getColumnNameWithAliasPlaceHolder(context.getEntity().getEntityName(), convertEntityProperty(fieldId[0])));
            }
        } catch (DataException e) {
            // A failed entity definition lookup surfaces as code 010003.
            throw new ExpressionException("010003", "Fail to retrieve entity definition. ", e);
        }

        convertedExp = convertEntityProperty(convertedExp);
        convertedExp = convertReserved(convertedExp);
        convertedExp = convertOperator(convertedExp);

        // Bracketing keeps the unit grouped once it is substituted back into the full expression.
        return "(" + convertedExp + ")";
    }

    private static String getColumnNameWithAliasPlaceHolder(final String entityName, final String fieldId) throws DataException, ExpressionException {
        // The table is looked up with the field id as given and the column with any entity. prefix
        // removed; the result is the table name in braces, a dot, then the column name.
        String tableName = EntityDefManager.getTableName(entityName, fieldId);
        String columnName = EntityDefManager.getDBColumnName(entityName, convertEntityProperty(fieldId));
        return "{" + tableName + "}." + columnName;

    }

    private static String convertUserProperty(final String expression, final ExpressionContext context) throws ExpressionException {
        String[] userProperties = RegularUtil.extract("(user\\.([a-zA-Z0-9]+))+", expression);
        String convertedExp = expression;
        for (int i = 0; i < userProperties.length; i++) {
            // Each user.name match is evaluated through CoreEL and cast to String; single quotes
            // inside it are doubled, so a value O'Neil becomes the literal 'O''Neil'.
            String value = (String) CoreEL.evaluate(StringUtils.trim(userProperties[i]), context);
            convertedExp = StringUtils.replace(convertedExp, StringUtils.trim(userProperties[i]), "'" + StringUtils.replace(value, "'", "''") + "'");
        }
        return convertedExp;
    }


    private static String convertEntityProperty(final String expression) throws ExpressionException {
        return StringUtils.replace(expression, "entity.", "");
    }

    private static String convertReserved(final String expression) throws ExpressionException {
        return StringUtils.replace(expression, "SYS_DATE", "TO_DATE(SYSDATE)");
    }

    private static String convertOperator(final String expression) throws ExpressionException {
        String convertedExp = expression;
        String[] operators = {
                "==",
                "!=",
                "&&",
                "||",
                "!"
        };

        String[] sqlOperators = {
                "=",
                "<>",
                "AND",
                "OR",
                "NOT "
        };

        // The arrays are parallel and the order matters: != is replaced before ! so it becomes <>
        // rather than NOT =; the space in NOT keeps !flag from becoming NOTflag.
        for (int i = 0; i < sqlOperators.length; i++) {
            convertedExp = StringUtils.replace(convertedExp, operators[i], sqlOperators[i]);
        }

        return convertedExp;
    }

    private static void extractExpUnits(final String expression, List<String> simpleExpUnits, List<String> buildInExpUnits) {
        // StringTokenizer treats each delimiter character on its own, so the text is split at
        // every single | or & and the operators are dropped from the tokens.
        final StringTokenizer logicToken = new StringTokenizer(expression, "||&&");
        while (logicToken.hasMoreElements()) {
            String unit = logicToken.nextToken().trim();
            if (!isBuildIn(unit)) {
                // Simple units lose surrounding brackets so that replacing them in the full
                // expression leaves the original grouping brackets in place; built-in units stay
                // whole because their closing bracket belongs to the call.
                simpleExpUnits.add(trimBranket(unit));
            } else {
                buildInExpUnits.add(unit);
            }
        }
    }

    public static boolean isBuildIn(final String expression) {
        for (String buildIn : buildIns) {
            // The opening bracket must follow the name directly, so a field merely named mod does
            // not count as built-in.
            if (StringUtils.contains(expression, buildIn + "(")) {
                return true;
            }
        }
        return false;
    }

    public static String trimBranket(final String expression) {
        String convertedExp = StringUtils.trim(expression);

        // Strips every leading ( and then every trailing ), trimming spaces each time; ((a == 1)
        // becomes a == 1. The input must hold some non-bracket text, since charAt is called on it.
        while (StringUtils.equals("(", convertedExp.charAt(0) + "")) {
            convertedExp = StringUtils.substring(convertedExp, 1).trim();
        }

        while (StringUtils.equals(")", convertedExp.charAt(convertedExp.length() - 1) + "")) {
            convertedExp = StringUtils.substring(convertedExp, 0, convertedExp.length() - 1).trim();
        }
        return convertedExp;
    }


}
