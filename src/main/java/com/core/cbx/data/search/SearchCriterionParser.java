package com.core.cbx.data.search;

import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.entity.Expression;
import com.core.cbx.data.search.entity.Node;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.data.search.entity.Operand;
import com.core.cbx.data.search.entity.RelationalOperator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for parsing a search criterion string.
 */
public class SearchCriterionParser {
    private static final Log LOGGER = LogFactory.getLog(SearchCriterionParser.class);

    private static HashMap relationalOperators = new HashMap();
    private static HashMap expressionOperators = new HashMap();
    private static HashMap dataTypes = new HashMap();

    public static final String DATATYPE_SEPARATOR = "|";
    public static final char DELIMITER = ' ';

    // value representing type is an expression
    private static final int TYPE_EXPRESSION = 1;

    // value representing type is a relational operator
    private static final int TYPE_RELATIONAL = 2;

    // initialize the static data members
    static {
        relationalOperators.put("AND", new Integer(1));
        relationalOperators.put("OR", new Integer(2));

        expressionOperators.put("=", new Integer(11));
        expressionOperators.put(">=", new Integer(12));
        expressionOperators.put("<=", new Integer(13));
        expressionOperators.put(">", new Integer(14));
        expressionOperators.put("<", new Integer(15));
        expressionOperators.put("<>", new Integer(16));
        expressionOperators.put("LIKE", new Integer(17));
        expressionOperators.put("NOTLIKE", new Integer(18));
        expressionOperators.put("BETWEEN", new Integer(19));
        expressionOperators.put("NOTBETWEEN", new Integer(20));
        expressionOperators.put("IN", new Integer(21));
        expressionOperators.put("NOTIN", new Integer(22));
        expressionOperators.put("BEGINWITH", new Integer(23));
        expressionOperators.put("NOTBEGINWITH", new Integer(24));
        expressionOperators.put("ENDWITH", new Integer(25));
        expressionOperators.put("NOTENDWITH", new Integer(26));
        expressionOperators.put("ISBLANK", new Integer(28));
        expressionOperators.put("ISNOTBLANK", new Integer(29));

        dataTypes.put("DATE", new Integer(3));
        dataTypes.put("DATETIME", new Integer(4));
        dataTypes.put("INT", new Integer(1));
        dataTypes.put("STRING", new Integer(2));
    }

    private String criterion = "";
    private final ArrayList tokens = new ArrayList();

    // array of key value pairs to modify subsets of tokens
    private static final String[][] TOKEN_KEY_VALUE_PAIRS = { { "(", " ( " }, { ")", " ) " },
            { ",", " , " }, { "NOT LIKE", "NOTLIKE" }, { "NOT BETWEEN", "NOTBETWEEN" },
            { "NOT IN", "NOTIN" }, { "NOT BEGINWITH", "NOTBEGINWITH" },
            { "NOT ENDWITH", "NOTENDWITH" } };

    /**
     * no-argument constructor
     */
    public SearchCriterionParser() {
        super();
    }

    /**
     * 1-argument constructor
     * 
     * @param criterion
     *            a criterion to initialize the SearchCriterionParser.
     */
    public SearchCriterionParser(String criterion) {
        super();
        this.criterion = criterion;
    }

    /**
     * parses a given criterion.
     * 
     * @param criterion
     *            the String request to be parsed.
     * @return NonTerminatingNode
     * @exception DataException
     */
    public NonTerminatingNode parse(String criterion) throws DataException {
        // Replaces any criterion given to the constructor; the token list is not cleared, so
        // leftover tokens from an earlier parse on this instance would be read first.
        this.criterion = criterion;
        return parse();
    }

    /**
     * <p>
     * Add tokens to the <code>tokens<code> ArrayList by splitting <code>criterion</code> on whitespace.
     * Single quoted strings are replaced by placeholders before splitting and restored afterwards,
     * parentheses and commas are padded with spaces, and NOT operators are joined into single tokens.
     * 
     * @throws DataException
     */
    private void initTokens() throws DataException {
        // count number of single quote
        int count = StringUtils.countMatches(criterion, "'");

        // number of quotes must be even
        if (count % 2 != 0) {
            // An odd count would leave the last quote without a partner, and the placeholder loop
            // below relies on every quote having a closing one.
            throw new DataException(null, "initTokens(): odd number of single quotes");
        }

        StringBuffer sb = new StringBuffer();
        ArrayList original = new ArrayList();

        // store all single quoted strings and insert placeholders
        int current = criterion.indexOf('\'');
        int next = 0;

        // Each quoted string, quotes included, is swapped for the placeholder 'STATIC' so that
        // spaces, parentheses, commas and operator words inside it are not split or rewritten.
        while (current != -1) {
            // get index of next quote
            next = criterion.indexOf('\'', current + 1);

            // store string inbetween quotes
            original.add(criterion.substring(current, next + 1));

            // The placeholder is padded with spaces so it always becomes a token of its own, even
            // when the quote touches a parenthesis or a word.
            sb.append(criterion.substring(0, current)).append(" 'STATIC' ");

            // The criterion shrinks to the unread rest, so indexOf always searches from the start
            // of what is left.
            criterion = criterion.substring(next + 1, criterion.length());

            // get next quote
            current = criterion.indexOf('\'');
        } // end while

        // Text after the last closing quote, or the whole criterion when there are no quotes, is
        // kept as it is.
        sb.append(criterion);
        criterion = sb.toString();

        // add spaces around tokens
        criterion = CharacterUtil.replaceStringPairs(true, criterion,
                TOKEN_KEY_VALUE_PAIRS);

        // With no delimiter given, StringTokenizer splits on any whitespace and yields no empty
        // tokens.
        StringTokenizer tokenizer = new StringTokenizer(criterion);

        String token;

        while (tokenizer.hasMoreElements()) {
            token = (String) tokenizer.nextElement();

            // assign static string contained in single quotes to token
            if (token.equals("'STATIC'")) {
                // Placeholders come back in the same order as the quotes were found, so the first
                // 'STATIC' takes the first stored string, quotes included.
                token = (String) original.remove(0);
            }

            tokens.add(token);
        }

        LOGGER.debug("initTokens(): tokens = " + tokens);
    } // end initTokens()

    /**
     * parses a given criterion.
     * 
     * @return NonTerminatingNode
     * @exception DataException
     */
    public NonTerminatingNode parse() throws DataException {
        // A null or empty criterion gives null rather than an exception, so a nested "( )" also
        // parses to null.
        if (StringUtils.isEmpty(criterion)) {
            return null;
        }

        initTokens();

        // The grammar is operand, operator, operand, with a parenthesised group counting as one
        // operand.
        Node operand = getNextOperand();

        NonTerminatingNode operator = getNextOperator();

        // A lone operand is only accepted when it is itself a parsed group, as in "(a = b)"; a
        // bare word alone is rejected.
        if (operator == null) {
            if (operand instanceof NonTerminatingNode) {
                return (NonTerminatingNode) operand;
            } else {
                throw new DataException(
                        "parse(): Expression cannot have only 1 operand: "
                                + criterion);
            }
        }

        // The first operand goes into the operator before the special forms are checked, so those
        // handlers see a list size of 1.
        assignOperand(operator, operand);

        // if BETWEEN, NOT BETWEEN, IN, NOT IN, IS BLANK or IS NOT BLANK statement
        if (!handleSpecialOperator(operator)) {

            NonTerminatingNode nextOperator = operator;

            // Chains such as "a AND b AND c" become one operator node holding every operand, which
            // is why mixing AND and OR without parentheses is rejected.
            do {
                // validate that only 1 type of operator is allowed
                if (operator.getType() != nextOperator.getType()) {
                    throw new DataException(
                            "parse(): Cannot have different operators in expression : "
                                    + criterion);
                }

                Node nextOperand = getNextOperand();

                if (nextOperand == null) {
                    throw new DataException(
                            "parse(): Operator without an operand: " + criterion);
                }

                assignOperand(operator, nextOperand);

                nextOperator = getNextOperator();
            }
            while (nextOperator != null);
        }

        // Operand counts are checked once the whole chain or special form has been read.
        validateOperator(operator);

        return operator;

    } // end parse()

    /**
     * Returns true when BETWEEN, IN or a blank test has read the rest of its tokens itself, so
     * that parse skips the usual operator chain.
     */
    private boolean handleSpecialOperator(NonTerminatingNode operator)
            throws DataException {
        boolean special = true;

        // if BETWEEN or NOT BETWEEN clause and only one operand
        if (((operator.getType() == 19)
                || (operator.getType() == 20))
                && (operator.getList().size() == 1)) {

            handleBetween(operator);
        }
        // else if IN or NOT IN clause and only one operand
        else if (((operator.getType() == 21)
                || (operator.getType() == 22))
                && (operator.getList().size() == 1)) {

            handleIn(operator);
        }
        // else if IS BLANK or IS NOT BLANK
        else if (((operator.getType() == 28)
                || (operator.getType() == 29))
                && (operator.getList().size() == 1)) {

            handleBlank(operator);
        } else {
            special = false;
        }

        return special;
    }

    private void handleBetween(NonTerminatingNode operator) throws DataException {
        String token;
        // BETWEEN expects the form "x BETWEEN a , b"; with the left operand already added, this
        // makes three operands.
        Node operand1 = getNextOperand();

        // make sure next token is a comma
        token = getNextToken();

        if (!StringUtils.equals(",", token)) {
            throw new DataException("handleBetween(): comma is required");
        }

        Node operand2 = getNextOperand();

        // validate 2 operands
        if ((operand1 instanceof Operand) && (operand2 instanceof Operand)) {
            operator.addElement(operand1);
            operator.addElement(operand2);

            // make sure no more operators
            if (getNextOperator() != null) {
                throw new DataException(
                        "handleBetween(): no more operators allowed");
            }
        } else {
            throw new DataException("handleBetween(): two operands required");
        }
    }

    private void handleIn(NonTerminatingNode operator) throws DataException {
        // obtain operand
        Node firstOperand = getNextOperand();

        // A null from an empty list also fails here, so IN needs at least one value.
        if (!(firstOperand instanceof Operand)) {
            throw new DataException("handleIn(): operand required");
        }

        operator.addElement(firstOperand);

        String token;

        // make sure next token is a comma
        while ((token = getNextToken()) != null) {

            if (!StringUtils.equals(",", token)) {
                throw new DataException("handleIn(): comma is required");
            }

            // obtain operand
            Node nextOperand = getNextOperand();

            if (!(nextOperand instanceof Operand)) {
                throw new DataException("handleIn(): operand required");
            }

            operator.addElement(nextOperand);
        }
    }

    private void handleBlank(NonTerminatingNode operator) throws DataException {
        // any further operand is not allowed
        Node operand = getNextOperand();

        // A blank test takes only its left operand, so any token after it is an error.
        if (operand != null) {
            throw new DataException("handleBlank(): operand not required");
        }
    }

    /**
     * <p>
     * Validate the number of operands of <code>node<code>:
     * <ol><b>operator <---> number of expected operands</b>
     * <li>IN, NOT IN <---> number of operands >= 2</li>
     * <li>BETWEEN, NOT BETWEEN <---> number of operands = 3</li>
     * <li>AND, OR <---> number of operands >= 2</li>
     * <li>IS BLANK, IS NOT BLANK <---> number of operands = 1</li>
     * <li>All others not listed <---> number of operands = 2</li>
     * </ol>
     * 
     * @param node
     * @throws DataException
     */
    private void validateOperator(NonTerminatingNode node) throws DataException {
        int size = node.getList().size();
        int type = node.getType();

        // IN needs its left operand plus at least one value.
        if ((type == 21) || (type == 22)) {
            if (size < 2) {
                throw new DataException(
                        null,
                        "validateOperator(): 1 left and at least 1 right operands are required for IN and NOT IN");
            }

        }
        // validate BETWEEN / NOTBETWEEN clause
        else if ((type == 20) || (type == 19)) {
            // BETWEEN needs its left operand and exactly two bounds.
            if (size != 3) {
                throw new DataException(
                        null,
                        "validateOperator(): 1 left and 2 right operands are required for BETWEEN and NOT BETWEEN");
            }
        }
        // validate AND / OR
        else if ((type == 1) || (type == 2)) {
            if (size < 2) {
                throw new DataException(null,
                        "validateOperator(): at least 2 expressions required");
            }
        }
        // validate IS BLANK / IS NOT BLANK
        else if ((type == 28) || (type == 29)) {
            if (size != 1) {
                throw new DataException(null,
                        "validateOperator(): only 1 expressions required");
            }
        }
        // all other operators and expressions require exactly 2 operands
        else {
            if (size != 2) {
                throw new DataException(null,
                        "validateOperator(): exactly 2 expressions required");
            }
        }
    } // end validateOperator()

    /**
     * <p>
     * Assigns <code>operand<code> to <code>operator<code> by calling
     * addElement(<code>operand<code>).
     * <p>
     * A ClassCastException raised while adding is rethrown as a DataException.
     * 
     * @param operator
     * @param operand
     * @exception DataException
     */
    private void assignOperand(NonTerminatingNode operator, Node operand) throws DataException {
        try {
            // addElement is expected to throw ClassCastException when the node kind does not fit
            // the operator, for example a group under a comparison; this is turned into a
            // DataException.
            operator.addElement(operand);
        } catch (ClassCastException e) {
            Class operatorClass = operator.getClass();
            Class operandClass = operand.getClass();

            throw new DataException(
                    null,
                    "assignOperand(): cannot assign operand ("
                            + operandClass
                            + ") to operator (" + operatorClass + "))");
        }

    } // end assignOperand()

    /**
     * <p>Returns the next operand. When the next token is an opening parenthesis, the tokens up to the
     * matching closing parenthesis are parsed by a child <code>SearchCriterionParser<code>; any other
     * token is returned as an <code>Operand<code>.
     * 
     * @return Node, or null when no more tokens are available
     * @exception DataException
     */
    private Node getNextOperand() throws DataException {
        String token = getNextToken();

        if (StringUtils.isEmpty(token)) {
            return null;
        }

        // Only the opening parenthesis has been taken, so depth counting starts at zero and the
        // matching ")" is where the count first reaches -1.
        if (token.equals("(")) {
            SearchCriterionParser childParser;
            int num = 0;
            int i;

            for (i = 0; i < tokens.size(); i++) {
                token = (String) tokens.get(i);

                if (token.equals("(")) {
                    num++;
                } else if (token.equals(")")) {
                    num--;
                }

                if (num == -1) {
                    break;
                }
            }

            if (num != -1) {
                throw new DataException(null,
                        "getNextOperand(): invalid number of parentheses");
            }

            // put all the tokens together
            StringBuffer temp = new StringBuffer();

            // Removes every token up to and including the matching ")"; i is the index of that
            // parenthesis.
            for (int j = 0; j <= i; j++) {
                temp.append(tokens.remove(0)).append(DELIMITER);
            }

            String child = "";

            // Each token is followed by one space, so the group ends in " ) "; cutting three
            // characters drops that parenthesis and its spaces. The text is exactly ") " for an
            // empty group.
            if (!StringUtils.equals(temp.toString(), ") ")) {
                // remove the trailing " ) "
                child = temp.substring(0, temp.length() - 3);
            }

            LOGGER.debug("getNextOperand(): child = " + child);

            // The group's tokens are joined back into text and parsed again, so quoted values
            // inside a group go through the placeholder step a second time.
            childParser = new SearchCriterionParser(child);

            return childParser.parse();
        } else {
            return new Operand(token);
        }
    } // end getNextOperand

    /**
     * @return NonTerminatingNode
     * @exception DataException
     */
    private NonTerminatingNode getNextOperator() throws DataException {
        String token = getNextToken();

        if (StringUtils.isEmpty(token)) {
            return null;
        }

        String nodeId = UUIDGenerator.getUUID();
        // Operator names match whatever their case; data type names are matched after this same
        // upper-casing.
        token = token.toUpperCase();
        int type;

        if (relationalOperators.containsKey(token)) {
            type = getType(token, TYPE_RELATIONAL);

            return new RelationalOperator(nodeId, type);
        } else if (expressionOperators.containsKey(token)) {
            type = getType(token, TYPE_EXPRESSION);

            return new Expression(nodeId, type);
        }

        // operator with a data type, e.g. "=|DATE"
        StringTokenizer tokenizer = new StringTokenizer(token,
                DATATYPE_SEPARATOR);
        String operator = tokenizer.nextToken();
        String dataType = "";

        // Anything other than exactly one part after the operator is ignored and leaves data type
        // 0.
        if (tokenizer.countTokens() == 1) {
            dataType = tokenizer.nextToken();

            if (!dataTypes.containsKey(dataType)) {
                throw new DataException("DataType is undefined: " + dataType);
            }
        }

        type = getType(operator, TYPE_EXPRESSION);

        return new Expression(nodeId, type, getDataType(dataType));
    }

    /**
     * returns the next token in the available token String request.
     * 
     * @return String, or null when no tokens remain
     */
    private String getNextToken() {
        String token = null;

        if (!tokens.isEmpty()) {
            token = (String) tokens.remove(0);
        }

        return token;
    }

    /**
     * @param dataType
     * @return int
     */
    private int getDataType(String dataType) {
        // 0 stands for no data type when the name is empty or not in the map.
        int value = 0;

        if (dataTypes.containsKey(dataType)) {
            value = ((Integer) dataTypes.get(dataType)).intValue();
        }

        return value;
    }

    /**
     * @param token
     * @param type
     * @return int
     * @exception DataException
     */
    private int getType(String token, int type) throws DataException {
        Integer returnType = null;

        if (type == TYPE_EXPRESSION) {
            returnType = (Integer) expressionOperators.get(token.toUpperCase());
        } else {
            returnType = (Integer) relationalOperators.get(token.toUpperCase());
        }

        if (returnType == null) {
            throw new DataException(null, "getType(): type not supported");
        }

        return returnType.intValue();
    }
}
