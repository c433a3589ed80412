package com.core.cbx.data.search;

import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.entity.NonTerminatingNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;

/**
 * Builds a search criteria i.e. advanced condition using all variants of expressions e.g.
 *
 * eq,ne,lt,gt,in,like,...
 *
 * Restriction class allows to enable complex logic on the where clause they can be combined with AND's, OR's and NOT's
 *
 *
 * Example:
 *
 * <pre>
 * Restriction r1 = Restriction.eq(&quot;property1&quot;, &quot;value1&quot;);
 * Restriction r2 = Restriction.eq(&quot;property2&quot;, &quot;value2&quot;);
 * Restriction r3 = Restriction.eq(&quot;property3&quot;, &quot;value3&quot;);
 * Restriction r4 = Restriction.and(r2, r3);
 * Restriction r5 = Restriction.or(r1, r4);
 * </pre>
 *
 * the above code converts to condition where property1 = 'value1' or (property2 = 'value2' and property3 = 'value3')
 *
 *
 */
public class Restriction implements Cloneable {
    /**
     * Package-private so LeftJoinCriterion can merge nodes with the same processor.
     */
    static final SearchCriterionProcessor PCR = new SearchCriterionProcessor();

    /**
     * Helpers in this package call setters on the expressions listed from this node. Use clone()
     * to keep a separate copy before such a pass.
     */
    private final NonTerminatingNode expression;

    /**
     * Wraps the given expression node
     *
     * @param expression
     */
    public Restriction(NonTerminatingNode expression) {
        this.expression = expression;
    }

    /**
     * Returns an equality condition <property> = <value>
     *
     * @param propertyName
     * @param value
     * @return eq expression
     */
    public static Restriction eq(String propertyName, Object value) {
        // ObjectUtils.toString turns a null value into "" and other values into their toString(),
        // e.g. 5 becomes "5". eq(p, null) therefore does not build the same node as isNull(p).
        // Operator codes: 11 eq, 16 ne, 14 gt, 15 lt, 12 ge, 13 le, 17 like, 21 in, 28 isBlank, 29
        // isNotBlank.
        return new Restriction(SearchCriterionProcessor.getKeyValueCriteria(propertyName, ObjectUtils.toString(value),
                11));
    }

    /**
     * Returns a non equality condition <property> != <value>
     *
     * @param propertyName
     * @param value
     * @return ne expression
     */
    public static Restriction ne(String propertyName, Object value) {
        return new Restriction(SearchCriterionProcessor.getKeyValueCriteria(propertyName, ObjectUtils.toString(value),
                16));
    }

    /**
     * Returns a like condition <property> LIKE <value>
     *
     * @param propertyName
     * @param value
     * @return like expression
     */
    public static Restriction like(String propertyName, Object value) {
        return new Restriction(SearchCriterionProcessor.getKeyValueCriteria(propertyName, ObjectUtils.toString(value),
                17));
    }

    /**
     * Returns a condition <property> is blank or '' or null
     *
     * @param propertyName
     * @return is blank expression
     */
    public static Restriction isBlank(String propertyName) {
        // Passes "" as the value; only the code sets this apart from isNotBlank.
        return new Restriction(SearchCriterionProcessor.getKeyValueCriteria(propertyName, "",
                28));
    }

    /**
     * Returns a condition <property> is not blank or '' or null
     *
     * @param propertyName
     * @return is not blank expression
     */
    public static Restriction isNotBlank(String propertyName) {
        return new Restriction(SearchCriterionProcessor.getKeyValueCriteria(propertyName, "",
                29));
    }

    /**
     * Returns a greater than condition <property> > <value>
     *
     * @param propertyName
     * @param value
     * @return gt expression
     */
    public static Restriction gt(String propertyName, Object value) {
        return new Restriction(SearchCriterionProcessor.getKeyValueCriteria(propertyName, ObjectUtils.toString(value),
                14));
    }

    /**
     * Returns a less than condition <property> < <value>
     *
     * @param propertyName
     * @param value
     * @return lt expression
     */
    public static Restriction lt(String propertyName, Object value) {
        return new Restriction(SearchCriterionProcessor.getKeyValueCriteria(propertyName, ObjectUtils.toString(value),
                15));
    }

    /**
     * Returns a greater than or equal condition <property> >= <value>
     *
     * @param propertyName
     * @param value
     * @return ge expression
     */
    public static Restriction ge(String propertyName, Object value) {
        return new Restriction(SearchCriterionProcessor.getKeyValueCriteria(propertyName, ObjectUtils.toString(value),
                12));
    }

    /**
     * Returns a less than or equal condition <property> <= <value>
     *
     * @param propertyName
     * @param value
     * @return le expression
     */
    public static Restriction le(String propertyName, Object value) {
        return new Restriction(SearchCriterionProcessor.getKeyValueCriteria(propertyName, ObjectUtils.toString(value),
                13));
    }

    /**
     * Returns an in (val1, val2, ...) condition for the specified property & list of values
     *
     * @param propertyName
     * @param value
     * @return in expression
     */
    public static Restriction in(String propertyName, Object[] value) {
        // Unlike the other factories, values are not turned into strings. Arrays.asList wraps the
        // array without copying, so later changes to the array show through, and a null array
        // throws.
        return new Restriction(SearchCriterionProcessor.getKeyValueCriteria(propertyName, Arrays.asList(value),
                21));
    }

    /**
     * Returns a null condition: this property is null
     *
     * @param propertyName
     * @return null expression
     */
    public static Restriction isNull(String propertyName) {
        // Uses eq's code 11; only the value "#empty" sets it apart, so eq(p, "#empty") builds the
        // same node.
        return new Restriction(SearchCriterionProcessor.getKeyValueCriteria(propertyName, "#empty",
                11));
    }

    /**
     * Returns a not null condition: this property is not null
     *
     * @param propertyName
     * @return not null expression
     */
    public static Restriction isNotNull(String propertyName) {
        // Uses ne's code 16 with the value "#empty", so ne(p, "#empty") builds the same node.
        return new Restriction(SearchCriterionProcessor.getKeyValueCriteria(propertyName, "#empty",
                16));

    }

    /**
     * Returns an equality condition between two properties <property1> = <property2>
     *
     * @param propertyName
     * @param otherPropertyName
     * @return eq expression
     */
    public static Restriction eqProperty(String propertyName, String otherPropertyName) {
        // The property variants pass a second property name in place of a value and reuse the
        // codes of the value forms.
        return new Restriction(SearchCriterionProcessor.getDynamicKeyValueCriteria(propertyName, otherPropertyName,
                11));
    }

    /**
     * Returns a non equality condition between two properties <property1> != <property2>
     *
     * @param propertyName
     * @param otherPropertyName
     * @return ne expression
     */
    public static Restriction neProperty(String propertyName, String otherPropertyName) {
        return new Restriction(SearchCriterionProcessor.getDynamicKeyValueCriteria(propertyName, otherPropertyName,
                16));
    }

    /**
     * Returns a greater than condition between two properties <property1> > <property2>
     *
     * @param propertyName
     * @param otherPropertyName
     * @return gt expression
     */
    public static Restriction gtProperty(String propertyName, String otherPropertyName) {
        return new Restriction(SearchCriterionProcessor.getDynamicKeyValueCriteria(propertyName, otherPropertyName,
                14));
    }

    /**
     * Returns a less than condition between two properties <property1> < <property2>
     *
     * @param propertyName
     * @param otherPropertyName
     * @return lt expression
     */
    public static Restriction ltProperty(String propertyName, String otherPropertyName) {
        return new Restriction(SearchCriterionProcessor.getDynamicKeyValueCriteria(propertyName, otherPropertyName,
                15));
    }

    /**
     * Returns a greater than or equal condition between two properties <property1> >= <property2>
     *
     * @param propertyName
     * @param otherPropertyName
     * @return ge expression
     */
    public static Restriction geProperty(String propertyName, String otherPropertyName) {
        return new Restriction(SearchCriterionProcessor.getDynamicKeyValueCriteria(propertyName, otherPropertyName,
                12));
    }

    /**
     * Returns a less than or equal condition between two properties <property1> <= <property2>
     *
     * @param propertyName
     * @param otherPropertyName
     * @return le expression
     */
    public static Restriction leProperty(String propertyName, String otherPropertyName) {
        return new Restriction(SearchCriterionProcessor.getDynamicKeyValueCriteria(propertyName, otherPropertyName,
                13));
    }

    /**
     * Returns a logical or linked search criteria
     *
     * Example: Restriction or (Restriction eq("property1","value1"),Restriction eq("property2","value2"))
     *
     * the value of the above expression is Restriction for property1 = 'value1' || property2 = 'value2'
     *
     * @param restrictions
     * @return Restriction or expression
     * @throws DataException
     */
    public static Restriction or(Restriction... restrictions) throws DataException {
        // Collects the varargs into a list so both overloads follow one path.
        List<Restriction> res = new ArrayList<Restriction>();
        CollectionUtils.addAll(res, restrictions);
        return or(res);
    }

    /**
     * Returns a logical or linked search criteria
     *
     * @param restrictions
     * @return Restriction or expression
     * @throws DataException
     */
    public static Restriction or(List<Restriction> restrictions) throws DataException {
        // Returns null for a null or empty list. Null entries are skipped, so a list of only nulls
        // still calls merge with no nodes.
        Restriction result = null;
        if (!CollectionUtils.isEmpty(restrictions)) {
            List<NonTerminatingNode> nodes = new ArrayList<NonTerminatingNode>();
            for (Restriction res : restrictions) {
                if (null != res) {
                    nodes.add(res.getExpression());
                }
            }
            // Code 2 joins with OR; and() passes 1 and not() passes 3.
            result = new Restriction(PCR.merge(nodes, 2));
        }
        return result;
    }

    /**
     * Returns a logical and linked search criteria
     *
     * @param restrictions
     * @return Restriction and expression
     * @throws DataException
     */
    public static Restriction and(Restriction... restrictions) throws DataException {
        List<Restriction> res = new ArrayList<Restriction>();
        CollectionUtils.addAll(res, restrictions);
        return and(res);
    }

    /**
     * Returns a logical and linked search criteria
     *
     * @param restrictions
     * @return Restriction and expression
     * @throws DataException
     */
    public static Restriction and(List<Restriction> restrictions) throws DataException {
        // Same rules as or(List): null or empty gives null, and null entries are skipped.
        Restriction result = null;
        if (!CollectionUtils.isEmpty(restrictions)) {
            List<NonTerminatingNode> nodes = new ArrayList<NonTerminatingNode>();
            for (Restriction res : restrictions) {
                if (res != null) {
                    nodes.add(res.getExpression());
                }
            }
            result = new Restriction(PCR.merge(nodes, 1));
        }
        return result;
    }

    /**
     * Returns a logical not linked search criteria
     *
     * Example: Restriction not (Restriction eq("property1","value1"))
     *
     * the value of the above expression is !(property1 = 'value1') or property1 != 'value1'
     *
     * @param restriction
     * @return restriction not expression
     * @throws DataException
     */
    public static Restriction not(Restriction restriction) throws DataException {
        // not(null) returns null. Otherwise the single node is wrapped with code 3.
        Restriction result = null;
        if (restriction != null) {
            List<NonTerminatingNode> nodes = new ArrayList<NonTerminatingNode>();
            nodes.add(restriction.getExpression());
            result = new Restriction(PCR.merge(nodes, 3));
        }
        return result;
    }

    /**
     * parses and appends the given SQL into search criteria
     *
     * blindly constructs a restriction from a given sql statement and respective parameter list
     * @param sql SQL statement parameter place holder should be '?'
     * @param params array of parameter list
     * @return equivalent Restriction
     * @throws DataException
     */
    public static Restriction sqlRestriction(String sql, Object[] params) throws DataException {
        // Each '?' in sql takes the next entry of params in order.
        return new Restriction(SearchCriterionProcessor.getSqlCriteria(sql, params));
    }

    /**
     * @return the expression
     */
    public NonTerminatingNode getExpression() {
        return expression;
    }

    /**
     * Returns cloned instance
     */
    @Override
    public Restriction clone() {
        // Wraps expression.clone() instead of sharing the node; how deep the copy goes depends on
        // NonTerminatingNode.clone().
        return new Restriction(expression.clone());
    }
}
