/*
 * Renders a parsed search criterion tree as text. format(RelationalOperator) joins child nodes
 * with AND or OR, or puts NOT before the first child. format(Expression) wraps the left operand,
 * an operator keyword and the right operands in parentheses. format(Operand) renders a single
 * value. The format* helpers all append to one StringBuffer that the caller passes in, so the
 * order left operand, operator, optional data-type label, right operands is fixed by
 * format(Expression). getFormatter picks a database-specific subclass by name, and that subclass
 * can override each helper, formatCaseSensitivity and quotedSQLStr.
 */
package com.core.cbx.data.search;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.entity.Expression;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.data.search.entity.Operand;
import com.core.cbx.data.search.entity.RelationalOperator;

import java.util.HashMap;
import java.util.LinkedList;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class SearchCriterionFormatter implements Formatter
{
    public static final String INPUT_DATETIME_FORMAT = "dd/MM/yyyy HH:mm:ss";
    public static final String INPUT_DATE_FORMAT = "dd/MM/yyyy";
    
    /**
     * Maps expression data-type codes to the labels that appendDataType writes. It is static, so
     * every instance shares it, and it is filled once by the initializer below.
     */
    private static HashMap dataTypes = new HashMap();

    // expression data type -> label appended when includeDataType is set
    static {
        dataTypes.put(new Integer(3), "DATE");
        dataTypes.put(new Integer(4), "DATETIME");
        dataTypes.put(new Integer(1), "INT");
        dataTypes.put(new Integer(2), "STRING");
    }
    
    /**
     * When true, appendDataType writes "|" and the type label after each operator keyword; when
     * false, only a space is written.
     */
    protected boolean includeDataType;

    public SearchCriterionFormatter(boolean includeDataType)
    {
        this.includeDataType = includeDataType;
    }

    /**
     * Returns "" when the child list is null or empty, because CollectionUtils.isNotEmpty covers
     * both cases. With type 1 and children a, b, c the result is "(a AND b AND c)". With type 2 it
     * is "(a OR b OR c)". With type 3 and children a, b it is "(NOT a)".
     */
    public String format(RelationalOperator relationalOperator)
    {
        StringBuffer sb = new StringBuffer();
        LinkedList list = relationalOperator.getChildNodes();

        if (CollectionUtils.isNotEmpty(list)) {
            sb.append('(');

            for (int i = 0; i < list.size(); i++) {
                // 3 = NOT: only the first child is negated
                if (relationalOperator.getType() == 3) {
                    sb.append("NOT").append(" ");
                }

                NonTerminatingNode node = (NonTerminatingNode) list.get(i);

                // A null child is written as the word NULL instead of failing on toString.
                if (node == null) {
                    sb.append("NULL");
                }
                else {
                    sb.append(node.toString());
                }

                // NOT takes one operand, so the loop stops after the first child and no separator
                // is written.
                if (relationalOperator.getType() == 3) {
                    break;
                }

                // The separator goes only between children, never after the last one.
                if (i < (list.size() - 1)) {
                    switch (relationalOperator.getType()) {
                        case 1:
                            formatAnd(sb);
                            break;
                        case 2:
                            formatOr(sb);
                            break;
                    }
                }
            }

            sb.append(')');
        }

        return sb.toString();
    }

    /**
     * The result is always "(" + left + operator part + ")". Types 11 and 27 both go to
     * formatEqual. A type not listed adds nothing, so the result is just "(L)". For example, with
     * type 14, data type 1, includeDataType true, left text L and right text R, this builds "(L
     * >|INT R)"; with includeDataType false it builds "(L > R)".
     */
    public String format(Expression expression)
    {
        StringBuffer sb = new StringBuffer();

        sb.append('(');
        formatLeftOperand(sb, expression);

        switch (expression.getType()) {
            case 11:
            case 27:
                formatEqual(sb, expression);
                break;
            case 12:
                formatGreaterEqual(sb, expression);
                break;
            case 13:
                formatLessEqual(sb, expression);
                break;
            case 14:
                formatGreater(sb, expression);
                break;
            case 15:
                formatLess(sb, expression);
                break;
            case 16:
                formatNotEqual(sb, expression);
                break;
            case 17:
                formatLike(sb, expression);
                break;
            case 18:
                formatNotLike(sb, expression);
                break;
            case 19:
                formatBetween(sb, expression);
                break;
            case 20:
                formatNotBetween(sb, expression);
                break;
            case 21:
                formatIn(sb, expression);
                break;
            case 22:
                formatNotIn(sb, expression);
                break;
            case 23:
                formatBeginWith(sb, expression);
                break;
            case 24:
                formatNotBeginWith(sb, expression);
                break;
            case 25:
                formatEndWith(sb, expression);
                break;
            case 26:
                formatNotEndWith(sb, expression);
                break;
            case 28:
                formatIsBlank(sb, expression);
                break;
            case 29:
                formatIsNotBlank(sb, expression);
                break;
        }

        sb.append(')');
        return sb.toString();
    }

    /**
     * A null operand becomes NULL. Otherwise the value is first escaped by
     * CharacterUtil.escapeSearchOperand, then quoted only when the type is 40.
     */
    public String format(Operand operand)
    {
        StringBuffer sb = new StringBuffer();

        if (operand == null) {
            sb.append("NULL");
        }
        else {
            String value = operand.getValue();
            value = CharacterUtil.escapeSearchOperand(value);

            // static operands are quoted
            if (operand.getType() == 40) {
                sb.append('\'');
                sb.append(value);
                sb.append('\'');
            }
            else {
                sb.append(value);
            }
        }

        return sb.toString();
    }

    /**
     * The spaces around the keyword keep it apart from the child texts on each side.
     */
    public void formatAnd(StringBuffer sb)
    {
        sb.append(" AND ");
    }

    public void formatOr(StringBuffer sb)
    {
        sb.append(" OR ");
    }

    /**
     * Every single-operand operator follows this order: keyword with a leading space, then the
     * data-type label and a trailing space from appendDataType, then the first right operand.
     */
    public void formatEqual(StringBuffer sb, Expression expression)
    {
        sb.append(" =");
        appendDataType(sb, expression);
        formatSingleRightOperand(sb, expression);
    }

    public void formatNotEqual(StringBuffer sb, Expression expression)
    {
        sb.append(" <>");
        appendDataType(sb, expression);        
        formatSingleRightOperand(sb, expression);
    }

    public void formatGreater(StringBuffer sb, Expression expression)
    {
        sb.append(" >");
        appendDataType(sb, expression);        
        formatSingleRightOperand(sb, expression);
    }

    public void formatLess(StringBuffer sb, Expression expression)
    {
        sb.append(" <");
        appendDataType(sb, expression);        
        formatSingleRightOperand(sb, expression);
    }

    public void formatGreaterEqual(StringBuffer sb, Expression expression)
    {
        sb.append(" >=");
        appendDataType(sb, expression);        
        formatSingleRightOperand(sb, expression);
    }

    public void formatLessEqual(StringBuffer sb, Expression expression)
    {
        sb.append(" <=");
        appendDataType(sb, expression);        
        formatSingleRightOperand(sb, expression);
    }

    public void formatLike(StringBuffer sb, Expression expression)
    {
        sb.append(" LIKE");
        appendDataType(sb, expression);        
        formatSingleRightOperand(sb, expression);
    }

    public void formatNotLike(StringBuffer sb, Expression expression)
    {
        sb.append(" NOT LIKE");
        appendDataType(sb, expression);        
        formatSingleRightOperand(sb, expression);
    }

    /**
     * Multi-operand operators list all right operands with commas and no spaces; with right texts
     * A and B this gives " BETWEEN A,B".
     */
    public void formatBetween(StringBuffer sb, Expression expression)
    {
        sb.append(" BETWEEN");
        appendDataType(sb, expression);        
        formatRightOperands(sb, expression);
    }

    public void formatNotBetween(StringBuffer sb, Expression expression)
    {
        sb.append(" NOT BETWEEN");
        appendDataType(sb, expression);        
        formatRightOperands(sb, expression);
    }

    public void formatIn(StringBuffer sb, Expression expression)
    {
        sb.append(" IN");
        appendDataType(sb, expression);        
        formatRightOperands(sb, expression);
    }

    public void formatNotIn(StringBuffer sb, Expression expression)
    {
        sb.append(" NOT IN");
        appendDataType(sb, expression);        
        formatRightOperands(sb, expression);
    }

    public void formatBeginWith(StringBuffer sb, Expression expression)
    {
        sb.append(" BEGINWITH");
        appendDataType(sb, expression);
        formatRightOperands(sb, expression);
    }

    public void formatNotBeginWith(StringBuffer sb, Expression expression)
    {
        sb.append(" NOT BEGINWITH");
        appendDataType(sb, expression);
        formatRightOperands(sb, expression);
    }

    public void formatEndWith(StringBuffer sb, Expression expression)
    {
        sb.append(" ENDWITH");
        appendDataType(sb, expression);
        formatRightOperands(sb, expression);
    }

    public void formatNotEndWith(StringBuffer sb, Expression expression)
    {
        sb.append(" NOT ENDWITH");
        appendDataType(sb, expression);
        formatRightOperands(sb, expression);
    }

    /**
     * A null left operand becomes NULL. Otherwise the text goes through formatCaseSensitivity, so
     * a subclass can wrap the column side, for example in UPPER.
     */
    public void formatLeftOperand(StringBuffer sb, Expression expression)
    {
        Operand leftOperand = expression.getLeftOperand();

        if (leftOperand == null) {
            sb.append("NULL");
        }
        else {
            sb.append(formatCaseSensitivity(expression, leftOperand));
        }
    }

    /**
     * Needs at least one right operand, because LinkedList.get(0) throws IndexOutOfBoundsException
     * on an empty list. Operands after the first are ignored.
     */
    private void formatSingleRightOperand(StringBuffer sb, Expression expression)
    {
        LinkedList rightOperands = expression.getRightOperands();

        Operand rightOperand = (Operand) rightOperands.get(0);

        if (rightOperand == null) {
            sb.append("NULL");
        }
        else {
            sb.append(formatCaseSensitivity(expression, rightOperand));
        }
    }

    /**
     * Null entries are written as NULL. An empty list writes nothing, so the operator keyword is
     * left with no values after it.
     */
    private void formatRightOperands(StringBuffer sb, Expression expression)
    {
        LinkedList rightOperands = expression.getRightOperands();
        Operand rightOperand;

        for (int i = 0; i < rightOperands.size(); i++) {
            rightOperand = (Operand) rightOperands.get(i);

            if (rightOperand == null) {
                sb.append("NULL");
            }
            else {
                sb.append(formatCaseSensitivity(expression, rightOperand));
            }

            if (i < (rightOperands.size() - 1)) {
                sb.append(',');
            }
        }
    }

    /**
     * Always ends with one space. The "|" and label appear only when includeDataType is set and
     * the code is in dataTypes. For example, data type 3 writes "|DATE ", while an unmapped code
     * writes just " ".
     */
    private void appendDataType(StringBuffer sb, Expression expression)
    {
        Integer temp = new Integer(expression.getDataType());
        String dataType = "";
        
        if (includeDataType && dataTypes.containsKey(temp)) {
            dataType = (String) dataTypes.get(temp);
            sb.append("|");
        }
        
        sb.append(dataType);
        sb.append(' ');
    }
    
    /**
     * In this class the operand's toString is returned unchanged. It is the hook that subclasses
     * override to wrap column or value text depending on the expression.
     */
    public String formatCaseSensitivity(Expression expression, Operand currentOperand)
    {
    	return currentOperand.toString();
    }
    
    /**
     * Returns the string unchanged here; a subclass can quote and escape it as an SQL literal.
     */
    public String quotedSQLStr(String sqlStr) {
    	return sqlStr;
    }

    /**
     * A null DateTime yields null; otherwise the value's own toString is used.
     */
    public String formatDatetime(DateTime dt)
    {
        if (dt != null) {
            return dt.toString();
        }

        return null;
    }
    
    public void setIncludeDataType(boolean includeDataType)
    {
        this.includeDataType = includeDataType;
    }
    
    /**
     * The class name is this class's name + "Impl" + the capitalized dbType, so "oracle" loads
     * SearchCriterionFormatterImplOracle. The class needs a public no-argument constructor for
     * newInstance. A null or empty dbType returns null without trying to load anything. A missing
     * class, and any other failure such as instantiation or the cast, is wrapped in a
     * DataException.
     */
    public static SearchCriterionFormatter getFormatter(String dbType) throws DataException {
    	SearchCriterionFormatter formatter = null;
    	
    	if (StringUtils.isNotEmpty(dbType)) {
    		String className = SearchCriterionFormatter.class.getName() + "Impl" + StringUtils.capitalize(dbType);
    		
    		try {
    			formatter = (SearchCriterionFormatter) Class.forName(className).newInstance();
    		} catch (ClassNotFoundException e) {
    			throw new DataException(null, "Not found formatter implement for db type: " + dbType, e);
    		} catch (Exception e2) {
    			throw new DataException(null, "Fail to initate criterion formatter for db type: " + dbType, e2);
    		}
    	}
    	
    	return formatter;
    }
    
    
    /**
     * Only a keyword is written for blank tests; no right operand is rendered.
     */
    public void formatIsBlank(StringBuffer sb, Expression expression)
    {
    	sb.append(" ISBLANK");
    }

    public void formatIsNotBlank(StringBuffer sb, Expression expression)
    {
    	sb.append(" ISNOTBLANK");
    }    

}
