package com.core.cbx.cpm;

import com.core.cbx.data.entity.DynamicEntity;

import org.apache.commons.lang.StringUtils;

/**
 * The default expession resolver for the built-in CPM builders of the CPM rules. The value is determined by the
 * expression of the CPM rule.
 * 
 * The format of the configured expression of the CPM rule should be
 * "developmentDueDate, entity.developmentDueDate, entity.development.developmentDueDate".
 * 
 * The value is taken by one of the following conditions
 * <ul>
 * <li>If the value doesn't have the path, the CPM builder should take the value from the Reference Document.</li>
 * <li>If the expression starts with the level and the separator ".", the CPM builder takes the value from the
 * Reference Document.</li>
 * <li>If the value of the configuration field starts with "entity.", the CPM builder takes value from the Primary
 * Document.</li>
 * </ul>
 * <p>
 * Successors can customized the CPM builder and put customized parameters to Params map. To do this, please extend
 * CpmExpressionResolver class. Then put the customized parameters to the Params map by implementing the abstract method
 * resolve. Please be advised that only put the parameter to the local Params map to restrict the resource conflict
 * problem to ensure the reentrant.
 * </p>
 */
public class DefaultCpmDateResolver extends CpmExpressionResolver {

    /**
     * Creates the DefaultCpmDateResolver with specified expression and level.
     * 
     * @param expression
     *            The expression in the configuration of the CPM rule. Such as "entity.developmentDueDate".
     * @param level
     *            the level (rule, layer or release) which the rule is built.
     */
    public DefaultCpmDateResolver(String expression, String level) {
        super(expression, level);
    }

    /*
     * @see com.core.cbx.cpm.CpmExpressionResolver#resolve()
     */
    @Override
    protected Object resolve() {
        DynamicEntity doc = (DynamicEntity) getParams().get(DOC);
        DynamicEntity refDoc = (DynamicEntity) getParams().get(REF_DOC);
        // The level is read from the params passed to resolve, not from the constructor's level;
        // if absent the prefix tested below is "null.".
        String level = (String) getParams().get(LEVEL);
        String property = getProperty();
        String stripPropertyName = property;
        // If the property starts with the level and the separator ".", the value is taken from the Reference
        // Document. If it starts with "entity.", the value is taken from the Primary Document.
        if (StringUtils.startsWith(property, level + CpmExpressionResolver.SEPARATOR)) {
            // For level "rule" and property "rule.dueDate", the prefix "rule." is stripped,
            // leaving "dueDate".
            stripPropertyName = StringUtils.substring(property, StringUtils.length(level + CpmExpressionResolver.SEPARATOR));
            return getPropertyValue(refDoc, stripPropertyName);
        } else if (StringUtils.startsWith(property, CpmExpressionResolver.ROOT_EXPR + CpmExpressionResolver.SEPARATOR)) {
            stripPropertyName = StringUtils.substring(property,
                    StringUtils.length(CpmExpressionResolver.ROOT_EXPR + CpmExpressionResolver.SEPARATOR));
            return getPropertyValue(doc, stripPropertyName);
        }
        // A property with neither prefix is read unchanged from the Reference Document.
        return getPropertyValue(refDoc, stripPropertyName);
    }

    /**
     * Gets the value of the specified property of the specified entity. The property can be separated by ".", the
     * property can be the value of the sub-entity of the entity.
     * 
     * @param doc
     *            the specified entity
     * 
     * @param property
     *            the specified property of the entity
     * @return value of the specified property of the specified entity
     */
    private Object getPropertyValue(Object doc, String property) {
        // A missing or non-entity value anywhere along the path yields null rather than an
        // exception.
        if (!(doc instanceof DynamicEntity)) {
            return null;
        }
        DynamicEntity entity = (DynamicEntity) doc;
        // Only the first "." is split per call, so "a.b.c" reads "a", then "b", then "c" through
        // nested entities.
        if (StringUtils.contains(property, CpmExpressionResolver.SEPARATOR)) {
            String childLevel = StringUtils.substringBefore(property, CpmExpressionResolver.SEPARATOR);
            String childProperty = StringUtils.substringAfter(property, CpmExpressionResolver.SEPARATOR);
            return getPropertyValue(entity.get(childLevel), childProperty);
        } else {
            return entity.get(property);
        }
    }

    /*
     * @see com.core.cbx.cpm.CpmExpressionResolver#resolveFieldPath()
     */
    @Override
    protected String resolveFieldPath() {
        String property = getProperty();
        if (StringUtils.startsWith(property, CpmExpressionResolver.ROOT_EXPR + CpmExpressionResolver.SEPARATOR)) {
            // A property of the Primary Document is already a full field path.
            return property;
        } else {
            // Otherwise the level is prefixed to the property as the field path.
            return getLevel() + CpmExpressionResolver.SEPARATOR + property;
        }
    }
}
