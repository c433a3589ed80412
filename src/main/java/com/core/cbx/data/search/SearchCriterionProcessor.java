package com.core.cbx.data.search;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.entity.Expression;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.data.search.entity.Operand;
import com.core.cbx.data.search.entity.RelationalOperator;
import com.core.cbx.database.DaoFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides utility methods for processing search criterion.
 */
public final class SearchCriterionProcessor {
    private static final Log LOGGER = LogFactory.getLog(SearchCriterionProcessor.class);

    /**
     * This method accepts a <code>List</code> of NonTerminatingNode objects and a
     * <code>relationalOperatorType</code> value (1, 2 or 3). It returns a
     * <code>RelationalOperator</code> of the given type holding the non-null
     * nodes as children. For type 3 only the first node is taken.
     * <p/>
     * If only one child results and the type is not 3, that child is returned
     * itself; if no child results, null is returned.
     * <p/>
     * This method accepts a null or empty <code>nodes</code> value and throws a
     * DataException when an unsupported <code>relationalOperatorType</code>
     * value is specified.
     * 
     * @param nodes
     * @param relationalOperatorType
     * @return NonTerminatingNode
     * @throws DataException
     */
    public NonTerminatingNode merge(List nodes, int relationalOperatorType)
            throws DataException {

        LOGGER.debug("merge(): nodes = " + nodes
                + ", relationalOperatorType = " + relationalOperatorType);
        NonTerminatingNode returnNode;

        // Type 3 is accepted here although the parser's relational map has only 1 and 2.
        if (relationalOperatorType != 1
                && relationalOperatorType != 2
                && relationalOperatorType != 3)

            throw new DataException(null, "merge(): invalid parameters");

        if (nodes == null || nodes.isEmpty()) {
            return null;
        }

        returnNode = new RelationalOperator(UUIDGenerator.getUUID(),
                relationalOperatorType);

        for (int i = 0; i < nodes.size(); i++) {
            NonTerminatingNode node = (NonTerminatingNode) nodes.get(i);

            // add node
            if (node != null) {
                ((RelationalOperator) returnNode).addChildNode(node);
            }

            // for type 3 only the first node is used
            if (relationalOperatorType == 3) {
                break;
            }
        }

        int count = ((RelationalOperator) returnNode).countChildNodes();

        // if only one node, then no need to merge
        if ((count == 1)
                && !(relationalOperatorType == 3)) {
            returnNode = ((RelationalOperator) returnNode).getChildNode(0);
            returnNode.setParent(null);
        }
        // if no node, then set null
        else if (count == 0) {
            returnNode = null;
        }

        LOGGER.debug("merge(): returnNode = " + returnNode);

        return returnNode;
    } // end merge()

    /**
     * <p>
     * Create a non terminating node (<code>Expression</code> or <code>RelationalOperator</code>)
     * by looping through the <code>keyValuePairs<code>, creating an
     * <code>Expression<code> for each non-empty value, and then merging the
     * <code>Expression<code> objects with the <code>relationalOperatorType<code>.
     * <p>
     * <code>keyValuePairs<code> contains an <code>ArrayList<code> of values for each field key.
     * 
     * @param keyValuePairs
     *            containing the key/value pairs to be used for an
     *            <code>Expression</code> object
     * @param expressionType
     *            the type assigned to all expressions
     * @param relationalOperatorType
     *            the type used to merge the expressions
     * @return node
     * @throws DataException
     */
    public NonTerminatingNode createNonTerminatingNode(HashMap keyValuePairs,
            int expressionType, int relationalOperatorType) throws DataException {
        LOGGER.debug("createNonTerminatingNode(): keyValuePairs = "
                + keyValuePairs + ", expressionType = " + expressionType
                + ", relationalOperatorType = " + relationalOperatorType);

        if (keyValuePairs == null) {
            return null;
        }

        ArrayList expressions = new ArrayList();
        // HashMap order is unspecified, so the order of the merged expressions can change between
        // runs.
        Iterator iterator = keyValuePairs.keySet().iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            ArrayList values = (ArrayList) keyValuePairs.get(key);

            // create expression for each value
            if (values != null) {
                for (int i = 0; i < values.size(); i++) {
                    String value = (String) values.get(i);

                    // don't create expressions for empty values
                    if (StringUtils.isNotEmpty(value)) {
                        // Every value of a key becomes its own expression of the same type, and
                        // all of them are merged with relationalOperatorType.
                        Expression expr = new Expression(key, value,
                                expressionType);
                        expressions.add(expr);
                    }
                }
            }
        }

        NonTerminatingNode returnNode = merge(expressions,
                relationalOperatorType);

        LOGGER.debug("createNonTerminatingNode(): returnNode = " + returnNode);

        return returnNode;

    } // end createNonTerminatingNode()

    /**
     * This method accepts a <code>key</code> and <code>value</code> as
     * Strings, both used as field operands.
     * <p/>
     * This method returns a <code>Expression</code> object identical to
     * calling <code>getDynamicKeyValueCriteria(key, value, expressionType, 0)</code>.
     * 
     * @param key
     * @param value
     * @param expressionType
     * @return Expression object
     */
    public static NonTerminatingNode getDynamicKeyValueCriteria(String key,
            String value,
            int expressionType) {
        return getDynamicKeyValueCriteria(key, value, expressionType, 0);
    }

    /**
     * This method accepts a <code>key</code>, <code>value</code>, and
     * <code>dataType</code> as String, String, and integer. The <code>key</code>
     * and the <code>value</code> are both used as field operands, and
     * <code>dataType</code> should contain the datatype of the field.
     * 
     * @param key
     * @param value
     * @param expressionType
     * @param dataType
     * @return Expression object
     */
    public static NonTerminatingNode getDynamicKeyValueCriteria(String key,
            String value,
            int expressionType, int dataType) {
        return getDynamicKeyValueExpression(key, value, expressionType, dataType);
    }

    private static Expression getDynamicKeyValueExpression(String key,
            String value, int expressionType, int dataType) {
        Expression expression = new Expression(expressionType);
        // Both sides are built as operand type 41, unlike getKeyValueExpression, where the value
        // uses type 40.
        Operand leftOperand = new Operand(41, key);
        Operand rightOperand = new Operand(41, value);

        expression.setLeftOperand(leftOperand);
        expression.setRightOperand(rightOperand);
        expression.setDataType(dataType);

        return expression;
    }

    /**
     * This method returns a <code>Expression</code> object with the specified
     * <code>key</code>, <code>value</code> and <code>expressionType</code>
     * values. The data type is specified as <code>dataType</code> value.
     * 
     * @param key
     * @param value
     * @param expressionType
     * @param dataType
     * @return Expression object
     */
    private static Expression getKeyValueExpression(String key, String value,
            int expressionType,
            int dataType) {
        Expression expression = new Expression(expressionType);
        Operand leftOperand = new Operand(41, key);
        // Only the value side uses operand type 40, while the key keeps type 41.
        Operand rightOperand = new Operand(40, value);

        expression.setLeftOperand(leftOperand);
        expression.setRightOperand(rightOperand);
        expression.setDataType(dataType);

        return expression;
    }

    /**
     * 根据原生sql创建sql树
     * 
     * @param sql
     * @param params
     * @return
     */
    public static NonTerminatingNode getSqlCriteria(String sql,
            Object[] params) {
        String sqlReal = sql;
        // The whole SQL text, once parameters are filled in, becomes the left operand of a type
        // 101 expression.
        Expression criteria = new Expression(101);

        if (params != null && params.length > 0) {
            SearchCriterionFormatter formatter;
            try {
                formatter = SearchCriterionFormatter.getFormatter(DaoFactory
                        .getInstance().getDbType());

                // Each parameter replaces the first "?" after the text filled in so far, so the
                // parameters must be in placeholder order; extra parameters change nothing, and
                // missing ones leave "?" in the text.
                int searchFrom = 0;
                for (Object parameter : params) {
                    String replacement;
                    if (parameter instanceof Number) {
                        replacement = ((Number) parameter).toString();
                    } else if (parameter instanceof Boolean) {
                        replacement = ((Boolean) parameter) ? "1" : "0";
                    } else if (parameter instanceof String) {
                        replacement = formatter
                                        .quotedSQLStr((String) parameter);
                    } else if (parameter instanceof DateTime) {
                        replacement = formatter
                                        .formatDatetime((DateTime) parameter);
                    } else {
                        // Any other parameter type stops the whole call; it comes out wrapped in a
                        // RuntimeException.
                        throw new DataException("",
                                "invalid parameter: " + parameter);
                    }

                    int index = sqlReal.indexOf('?', searchFrom);
                    if (index >= 0 && replacement != null) {
                        sqlReal = sqlReal.substring(0, index) + replacement
                                + sqlReal.substring(index + 1);
                        searchFrom = index + replacement.length();
                    }
                }
            } catch (DataException e) {
                throw new RuntimeException("getSqlCriteria()", e);

            }

        }

        Operand leftOperand = new Operand(41,
                sqlReal);

        criteria.setLeftOperand(leftOperand);

        return criteria;
    }

    /**
     * This method returns a NonTerminatingNode <code>Expression</code> object
     * with the specified <code>key</code>, <code>value</code> and
     * <code>expressionType</code> values.
     * 
     * @param key
     * @param value
     * @param expressionType
     * @return NonTerminatingNode object
     */
    public static NonTerminatingNode getKeyValueCriteria(String key,
            String value,
            int expressionType) {
        return getKeyValueCriteria(key, value, expressionType, 0);
    }

    /**
     * This method returns a NonTerminatingNode <code>Expression</code> object
     * with the specified parameters.
     * 
     * @param key
     * @param value
     * @param expressionType
     * @param dataType
     * @return NonTerminatingNode object
     */
    public static NonTerminatingNode getKeyValueCriteria(String key,
            String value,
            int expressionType, int dataType) {
        return getKeyValueExpression(key, value, expressionType, dataType);
    }

    /**
     * This method returns a NonTerminatingNode built from <code>key</code>
     * and each non-empty entry of <code>values</code>, or null for an
     * unsupported <code>expressionType</code>.
     * 
     * @param key
     * @param values
     * @param expressionType
     * @return NonTerminatingNode object
     */
    public static NonTerminatingNode getKeyValueCriteria(String key,
            List values,
            int expressionType) {
        NonTerminatingNode root = null;
        int dataType = 2;

        switch (expressionType) {
        // The missing break is on purpose: type 11 sets data type 0 and then falls into the shared
        // code, while 17, 23 and 25 keep data type 2.
        case 11:
            dataType = 0;

        case 17:
        case 23:
        case 25: {

            // create a list of expressions which will be used to create a
            // relational operator
            ArrayList node = new ArrayList();
            String value;

            for (int i = 0; i < values.size(); i++) {
                // get value from param list
                value = (String) values.get(i);

                // add only non empty values
                if (!StringUtils.isEmpty(value)) {
                    node.add(getKeyValueExpression(key, value, expressionType,
                            dataType));
                }
            }

            SearchCriterionProcessor processor = new SearchCriterionProcessor();

            try {
                // Matches for different values are joined with type 2, which is OR in the parser's
                // map; no values gives null.
                root = processor.merge(node,
                        2);
            } catch (DataException e) {
                LOGGER.error("getKeyValueCriteria(): Unexpected error", e);
            }

            break;
        }

        // The missing break is on purpose, as with type 11: type 16 drops the data type and shares
        // the code below.
        case 16:
            dataType = 0;

        case 18:
        case 24:
        case 26: {
            // create a list of expressions which will be used to create a
            // relational operator
            ArrayList node = new ArrayList();
            String value;

            for (int i = 0; i < values.size(); i++) {
                // get value from param list
                value = (String) values.get(i);

                // add only non empty values
                if (!StringUtils.isEmpty(value)) {
                    node.add(getKeyValueExpression(key, value, expressionType,
                            dataType));
                }
            }

            SearchCriterionProcessor processor = new SearchCriterionProcessor();

            try {
                // Negative matches are joined with type 1, AND in the parser's map, so the field
                // must differ from every value.
                root = processor.merge(node,
                        1);
            } catch (DataException e) {
                LOGGER.error("getKeyValueCriteria(): Unexpected error", e);
            }
            break;
        }

        case 21:
        case 22: {
            Expression node = new Expression(expressionType);
            Operand operand = new Operand(41, key);
            LinkedList list = new LinkedList();
            String value;

            for (int i = 0; i < values.size(); i++) {
                // get value from param list
                value = (String) values.get(i);

                // add only non empty values
                if (!StringUtils.isEmpty(value)) {
                    // If every value is empty, the IN expression still comes back, with an empty
                    // right-hand list.
                    list.add(new Operand(
                            40, value));
                }
            }

            node.setLeftOperand(operand);
            node.setRightOperands(list);

            root = node;
            break;
        }
        }

        // Returns null for any expression type not listed in the switch.
        return root;
    }

    /**
     * Search a criterion for a given key
     * 
     * @param criterion
     * @param key
     * @return
     */
    public static String getSearchValue(String criterion,
            String key) {
        String searchValue = null;

        if (StringUtils.isNotEmpty(criterion) && StringUtils.isNotEmpty(key)) {
            try {
                SearchCriterionParser parser = new SearchCriterionParser();
                NonTerminatingNode node = parser.parse(criterion);

                // parse returns null for an empty criterion, but that case is ruled out by the
                // isNotEmpty check above.
                HashMap values = node.getFieldValues();
                searchValue = (String) values.get(key);
            } catch (DataException e) {
                LOGGER.debug("getSearchValue(): search value not found");
            }
        }

        // Returns an empty string instead of null when the key is missing or parsing fails.
        return StringUtils.defaultString(searchValue);
    }

    /**
     * Returns an <code>ArrayList<code> of <code>Expressions<code> by recursively
     * walking the compound <code>NonTerminatingNode<code>. A compound <code>
     * NonTerminatingNode<code> is either an expression or another <code>NonTerminatingNode<code>.
     * 
     * @param node
     * @return ArrayList
     */
    public static ArrayList<Expression> getExpressionList(NonTerminatingNode node) {
        ArrayList expressionList = new ArrayList();

        // Nested relational operators are flattened, so only leaf expressions are returned, in
        // tree order; a null node is added as it is.
        if (node instanceof RelationalOperator) {
            List childList = node.getList();

            for (int i = 0; i < childList.size(); i++) {
                NonTerminatingNode searchNode = (NonTerminatingNode) childList
                        .get(i);
                expressionList.addAll(getExpressionList(searchNode));
            }
        } else {
            expressionList.add(node);
        }

        return expressionList;
    }
}
