/*
 * Builds Oracle SQL conditions by overriding the base formatter's hooks. The inherited
 * format(Expression) still drives each condition: the left operand goes through the overridden
 * formatCaseSensitivity, which wraps the column in UPPER, TO_CHAR or TRIM according to data type
 * and operator, and then the overridden operator method writes the SQL keyword and the right side.
 * Static operands become Oracle literals: numbers, 1 or 0 for booleans, TO_DATE calls, or quoted
 * strings with doubled single quotes. BEGINWITH and ENDWITH are sent to LIKE, and the place of the
 * % wildcard is chosen later from the expression type.
 */
package com.core.cbx.data.search;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.data.search.entity.Expression;
import com.core.cbx.data.search.entity.Operand;
import com.core.cbx.database.DBUtility;
import com.core.cbx.util.DateFormatUtil;

import java.util.LinkedList;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchCriterionFormatterImplOracle extends SearchCriterionFormatter
{   
    private static final Log logger = LogFactory.getLog(SearchCriterionFormatterImplOracle.class);
    
    /**
     * These patterns already hold their own enclosing single quotes, so determineOperand appends
     * them into TO_CHAR as they are.
     */
    private static final String ISO8601_DATETIME_FORMAT = "'YYYY-MM-DD\"T\"HH24:MI:SS\"Z\"'";
    private static final String ISO8601_DATE_FORMAT = "'YYYY-MM-DD\"Z\"'";
    private static final String INPUT_DATETIME_FORMAT = "DD/MM/YYYY HH24:MI:SS";
    private static final String INPUT_DATE_FORMAT = "DD/MM/YYYY";
    
    /**
     * Default Oracle formats used when an expression gives no data format of its own.
     */
    private static final String CBX_DATETIME_FORMAT = "YYYY-MM-DD HH24:MI:SS";
    private static final String CBX_DATE_FORMAT = "YYYY-MM-DD";
    
    /**
     * The one replacement quotedSQLStr makes: each single quote becomes two.
     */
    private static final String [][] QUOTEDSQLSTRING_KEY_VALUE_PAIRS = new String [][] {{"'", "''"}};

    /**
     * Matches plain numeric text such as "-12", "3.", ".5", "1e10" or "+2.5E-3". Text such as
     * "1,000" or "12a" fails to match and is quoted instead.
     */
    private static final String NUMERIC_LITERAL_PATTERN = "[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?";

    /**
     * Passes false so no "|TYPE" labels are written. Being a no-argument constructor, it lets
     * getFormatter create the class by reflection.
     */
    public SearchCriterionFormatterImplOracle()
    {
        super(false);
    }


    /**
     * Static operands (type 40) become literals through determineStaticOperand. Any other
     * operand's value is returned as it is, without the escaping and quoting the base class
     * applies.
     */
    public String format(Operand operand)
    {
        String retString = "";

        // static operands are converted to SQL literals
        if (operand.getType() == 40) {
            retString = determineStaticOperand(operand);
        }
        else {
            retString = operand.getValue();
        }

        return retString;
    }

    /**
     * Data types 1 and 2 pass the operand through unchanged, while 3 and 4 wrap it in TO_CHAR with
     * the date or datetime pattern. For example, ("col", 3) gives "TO_CHAR(col," +
     * ISO8601_DATE_FORMAT + ")".
     */
    public static String determineOperand(String operand, int expressionDataType)
    {
        StringBuffer sb = new StringBuffer();

        switch (expressionDataType) {

            case 1:
            case 2:
                sb.append(operand);
                break;

            case 3:
                sb.append("TO_CHAR(");
                sb.append(operand);
                sb.append(",");
                sb.append(ISO8601_DATE_FORMAT);
                sb.append(")");
                break;

            case 4:
                sb.append("TO_CHAR(");
                sb.append(operand);
                sb.append(",");
                sb.append(ISO8601_DATETIME_FORMAT);
                sb.append(")");
                break;

            default:
                sb.append(determineOperandWithUndefinedType(operand, expressionDataType));
                break;
        }

        return sb.toString();
    }

    /**
     * Wraps the operand in TO_NUMBER for data type 1 and returns it unchanged for any other type.
     */
    protected static String determineOperandWithUndefinedType(String operand, int expressionDataType)
    {
        StringBuffer sb = new StringBuffer();

        switch (expressionDataType) {

            case 1:
                sb.append("TO_NUMBER(");
                sb.append(operand);
                sb.append(")");
                break;

            default:
                sb.append(operand);
                break;
        }

        return sb.toString();
    }

    public void formatEqual(StringBuffer sb, Expression expression)
    {
        formatEqualAndNotEqual(sb, expression, true);
    }

    public void formatNotEqual(StringBuffer sb, Expression expression)
    {
        formatEqualAndNotEqual(sb, expression, false);
    }

    /**
     * Acts only when there is exactly one right operand; otherwise nothing is appended and the
     * expression renders as "(L)". The value "#empty" becomes IS NULL or IS NOT NULL. Any other
     * value goes through formatCaseSensitivity, so it is wrapped the same way as the left side.
     */
    private void formatEqualAndNotEqual(StringBuffer sb, Expression expression, boolean equal)
    {
        LinkedList rightOperands = expression.getRightOperands();
        
        if (rightOperands.size() == 1) {
            Operand rightOperand = (Operand) rightOperands.get(0);
            String value = rightOperand.getValue();
            
            if (StringUtils.equals(value, "#empty")) {
                if (equal) {
                    sb.append(" IS ");
                } else {
                    sb.append(" IS NOT ");
                }
                sb.append("NULL");
            } else {
                if (equal) {
                    sb.append(" = ");
                }
                else {
                    sb.append(" <> ");
                }
    
                sb.append(formatCaseSensitivity(expression, rightOperand));
            }
        }
    }

    public void formatBetween(StringBuffer sb, Expression expression)
    {
    	formatBetweenAndNotBetween(sb, expression, true);
    }

    /**
     * Writes "BETWEEN lo AND hi" only when there are exactly two right operands; any other count
     * appends nothing.
     */
    private void formatBetweenAndNotBetween(StringBuffer sb, Expression expression, boolean between)
    {
        LinkedList rightOperands = expression.getRightOperands();

        if (rightOperands.size() == 2) {
        	if (between) {
        		sb.append(" BETWEEN ");
        	} else {
        		sb.append(" NOT BETWEEN ");
        	}
            

            Operand operand = (Operand) rightOperands.get(0);
            sb.append(operand.toString());
            
            sb.append(" AND ");       
            operand = (Operand) rightOperands.get(1);
            sb.append(formatCaseSensitivity(expression, operand));
        }
    }

    public void formatNotBetween(StringBuffer sb, Expression expression)
    {
    	formatBetweenAndNotBetween(sb, expression, false);
    }

    public void formatIn(StringBuffer sb, Expression expression)
    {
        formatInAndNotIn(sb, expression, true);
    }

    /**
     * An empty list is filled with the literal ' ', because Oracle rejects an empty IN list. With
     * two operands A and B the result is " IN ( A, B )".
     */
    private void formatInAndNotIn(StringBuffer sb, Expression expression, boolean in)
    {
        LinkedList rightOperands = expression.getRightOperands();

		if (in) {
			sb.append(" IN ( ");
		} else {
			sb.append(" NOT IN ( ");
		}
        
        if (rightOperands.size() == 0) {
            sb.append("' '");
        }

        for (int i = 0; i < rightOperands.size(); i++) {
            Operand operand = (Operand) rightOperands.get(i);
            sb.append(formatCaseSensitivity(expression, operand));

            if (i < (rightOperands.size() - 1)) {
                sb.append(", ");
            }
        }

        sb.append(" )");
    }

    public void formatNotIn(StringBuffer sb, Expression expression)
    {
        formatInAndNotIn(sb, expression, false);
    }

    /**
     * LIKE is reused here; formatLikeAndNotLikeOperand reads expression type 23 and puts the
     * wildcard only at the end.
     */
    public void formatBeginWith(StringBuffer sb, Expression expression)
    {
        this.formatLike(sb, expression);
    }

    public void formatNotBeginWith(StringBuffer sb, Expression expression)
    {
        this.formatNotLike(sb, expression);
    }

    public void formatEndWith(StringBuffer sb, Expression expression)
    {
        this.formatLike(sb, expression);
    }

    public void formatNotEndWith(StringBuffer sb, Expression expression)
    {
        this.formatNotLike(sb, expression);
    }

    /**
     * The keyword comes first, then one right operand written by formatLikeAndNotLikeOperand.
     */
    public void formatLike(StringBuffer sb, Expression expression)
    {
        sb.append(" LIKE ");
        formatLikeAndNotLikeOperand(sb, expression);
    }

    public void formatNotLike(StringBuffer sb, Expression expression)
    {
        sb.append(" NOT LIKE ");
        formatLikeAndNotLikeOperand(sb, expression);
    }

    /**
     * Converts a static operand to an Oracle literal based on the data type of its parent expression.
     */
    private String determineStaticOperand(Operand operand)
    {
        // The operand's parent must be an Expression, or the cast throws ClassCastException; the
        // parent's data type decides the literal form.
        int dataType = ((Expression)operand.getParent()).getDataType();
        String dataFormat;

        switch (dataType) {
            case 1:
                // boolean values map to 1 / 0
                if (StringUtils.equalsIgnoreCase(operand.getValue(), String.valueOf(true))) {
                    return "1";
                }
                else if (StringUtils.equalsIgnoreCase(operand.getValue(), String.valueOf(false))) {
                    return "0";
                }
                else {
                	// Values other than true or false are written as a number when they match the
                	// numeric pattern, and quoted otherwise.
                	return formatNumericLiteral(operand.getValue());
                }
            case 3:
                
            	// The expression's own format is passed straight to TO_DATE, so it must be an
            	// Oracle format; CBX_DATE_FORMAT is used when it is empty.
            	dataFormat = StringUtils.defaultIfEmpty(((Expression)operand.getParent()).getDataFormat(), CBX_DATE_FORMAT);
            	
                String operandValue = operand.getValue();
                // With the default format, only the first 10 characters are kept, the length of a
                // YYYY-MM-DD value, so any trailing time part is dropped.
                if (StringUtils.equals(CBX_DATE_FORMAT, dataFormat)) {
                	operandValue = StringUtils.substring(operandValue, 0, 10);
                }
                
            	return "TO_DATE(" + quotedSQLStr(operandValue) + ", " + quotedSQLStr(dataFormat) + ")";
            case 4:
            	
            	// Everything from the first "." on is removed before TO_DATE; a value with no dot
            	// is kept whole.
            	dataFormat = StringUtils.defaultIfEmpty(((Expression)operand.getParent()).getDataFormat(), CBX_DATETIME_FORMAT);
            	return "TO_DATE(" + quotedSQLStr(StringUtils.substringBefore(operand.getValue(), ".")) + ", " + quotedSQLStr(dataFormat) + ")";
            // Any other data type becomes a quoted string literal.
            default:
                return quotedSQLStr(operand.getValue());
        }
    }

    /**
     * Numeric values are emitted as they are; any other value is emitted as a quoted string literal.
     */
    private String formatNumericLiteral(String value)
    {
        // A null value skips the numeric test and is passed to quotedSQLStr.
        if (value != null && value.matches(NUMERIC_LITERAL_PATTERN)) {
            return value;
        }
        return quotedSQLStr(value);
    }

    /**
     * Acts only with exactly one right operand. A static operand is escaped by
     * DBUtility.escapeSQLLike, then given % by expression type: at the end for 23/24, at the start
     * for 25/26, and at both ends otherwise. For example, ab with type 23 becomes UPPER( 'ab%')
     * ESCAPE '\'. A non-static operand gets no wildcard; it is only wrapped in UPPER.
     */
    private void formatLikeAndNotLikeOperand(StringBuffer sb, Expression expression)
    {
        LinkedList rightOperands = expression.getRightOperands();

        if (rightOperands.size() == 1) {
            Operand rightOperand = (Operand) rightOperands.get(0);
            String operandValue = rightOperand.getValue();

            if (rightOperand.getType() == 40) {
            	operandValue = DBUtility.escapeSQLLike(operandValue);
                switch (expression.getType()) {
                    case 23:
                    case 24:
                        operandValue = quotedSQLStr(operandValue + "%");
                        break;
                    case 25:
                    case 26:
                        operandValue = quotedSQLStr("%" + operandValue);
                        break;
                    default:
                        operandValue = quotedSQLStr("%" + operandValue + "%");
                        break;
                }
            }
            
            operandValue = "UPPER( " + operandValue + ")";
            sb.append(operandValue).append(" ESCAPE '\\'");
        }   
    }


	/**
	 * Doubles each single quote and then wraps the text in single quotes, so it's becomes 'it''s'.
	 */
	public String quotedSQLStr(String sqlStr) {
		return "'"+CharacterUtil.replaceCharPairs(true, sqlStr, QUOTEDSQLSTRING_KEY_VALUE_PAIRS)+"'";
	}


	@Override
	public String formatDatetime(DateTime dt) {
		// A null value stays null and produces no SQL.
		if (dt == null) {
			return null;
		}
		
		// The date4j pattern and the Oracle pattern must describe the same layout, so that TO_DATE
		// can parse exactly what dt.format printed; the time part is added only when the value has
		// hours, minutes and seconds.
		String date4jFormat = "DD/MM/YYYY";
		String sqlFormat = "DD/MM/YYYY";
		
		if (dt.hasHourMinuteSecond()) {
			date4jFormat =  "DD/MM/YYYY hh:mm:ss";  // note that uses date4j formatter so hh is used for hour 24 format
			sqlFormat = "DD/MM/YYYY HH24:MI:SS";
		}
		
		return "TO_DATE(" + quotedSQLStr(dt.format(date4jFormat)) + ", " + quotedSQLStr(sqlFormat) + ")";
	}


	@Override
	public String formatCaseSensitivity(Expression expression, Operand currentOperand) {
		// Starts from the base text, the operand's toString, and then wraps it based on the
		// expression's data type and operator.
		String result = super.formatCaseSensitivity(expression, currentOperand);
		
		int dataType = expression.getDataType();
		// 4 = datetime, 3 = date, 2 = string
		if (dataType == 4 || dataType == 3) {
			// The expression's JDK-style pattern is converted to Oracle form; a blank result falls
			// back to CBX_DATETIME_FORMAT or CBX_DATE_FORMAT.
			String dateFormat = expression.getDataFormat();
			dateFormat = DateFormatUtil.convertJdkDatePattern2Oracle(dateFormat);
			if (StringUtils.isBlank(dateFormat)) {
				switch (dataType) {
					case 4: dateFormat = CBX_DATETIME_FORMAT; break;
					case 3: dateFormat = CBX_DATE_FORMAT; break;
				}
			}
			
			// For LIKE-family types (17, 18, 23–26), date values are turned into text with TO_CHAR
			// so that a pattern can match them; other operators leave the date as it is.
			switch (expression.getType()) {
				case 17:
				case 18:
				case 23:
				case 24:
				case 25:
				case 26:
					result = "TO_CHAR( " + result + ", " + quotedSQLStr(dateFormat) + ")";
					break;
			}
		} else if (dataType == 2) {
			// For strings, the LIKE family and type 27 wrap both sides in UPPER for a
			// case-insensitive match. Type 27 is sent to formatEqual by the inherited
			// format(Expression), so it compares both sides as UPPER.
			switch (expression.getType()) {
				case 17:
				case 18:
				case 23:
				case 24:
			    case 25:
			    case 26:
			    case 27:
		    		result = "UPPER( " + result + ")";
		    		break;
			    // For blank tests the left column is trimmed. Oracle treats an empty string as
			    // NULL, so TRIM of a blank or empty value is NULL.
			    case 28:
			    case 29:
			    	result = "TRIM(" + result + ")";
			    	break;
			}
		}

		
		return result;
	}
	
    /**
     * Combined with the TRIM that formatCaseSensitivity puts on the left operand, IS NULL matches
     * values that are null, empty or only spaces.
     */
    public void formatIsBlank(StringBuffer sb, Expression expression) {
    	sb.append(" IS NULL");
    }

    /**
     * Combined with the TRIM on the left operand, this matches only values that have at least one
     * non-space character.
     */
    public void formatIsNotBlank(StringBuffer sb, Expression expression) {
    	sb.append(" IS NOT NULL");
    }
}
