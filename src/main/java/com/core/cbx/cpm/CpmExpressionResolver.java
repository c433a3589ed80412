package com.core.cbx.cpm;

import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Base class of the expression resolver of the CPM rules.
 * <p>
 * The CPM Reference Doc property can be configured with a customized expression and the format is like
 * 
 * "property(fieldPath)", "property" or "class=className&amp;param1=value1".
 * </p>
 * 
 * <p>
 * If no class is configured, this resolver resolves the expression itself. Please extend
 * the {@link com.core.cbx.cpm.CpmExpressionResolver} and configure its class name to support the
 * customized expression for the expression which needs the CPM Builder.
 * </p>
 */
public abstract class CpmExpressionResolver {

    // Param names of the CPM builder.
    /** The field id param of the CPM builder. */
    public static final String FIELD_ID = "fieldId";

    /** The field path param of the CPM builder. */
    public static final String FIELD_PATH = "fieldPath";

    /** The document param of the CPM builder. */
    public static final String DOC = "doc";

    /** The reference document param of the CPM builder. */
    public static final String REF_DOC = "refDoc";

    /** The level param of the CPM builder. */
    public static final String LEVEL = "level";

    /** The expression param of the CPM builder. */
    public static final String EXPRESSION = "expression";

    /** The root expression. */
    public static final String ROOT_EXPR = "entity";

    /** The separator. */
    public static final String SEPARATOR = ".";

    /**
     * The param of the resolver class name.
     */
    public static final String CLASS = "class";

    /** The field path pattern expression. */
    private static final Pattern FIELD_PATH_EXPRESSION = Pattern.compile("([^\\(]+)\\(([^\\)]+)\\)");

    /** The expression in the configuration of the CPM rule. Such as "dueDate(entity.dueDate)". */
    private final String expression;

    /** The level (rule, layer or release) which the rule is built. */
    private final String level;

    /**
     * The parameters of the CPM builder including document, reference document and other params configured in the
     * expression of the CPM rule.
     */
    private Map<String, Object> params = new HashMap<String, Object>();

    /** Logger unit. */
    private final CNTLogger logger = LogFactory.getLogger(getClass());

    /** The property of the expression. */
    private String property;

    /** Resolver of the CPM builder. */
    private CpmExpressionResolver resolver;

    /**
     * Creates the CpmExpressionResolver with specified expression and level.
     * 
     * @param expression
     *            The expression in the configuration of the CPM rule. Such as "dueDate(entity.dueDate)".
     * @param level
     *            The level (rule, layer or release) which the rule is built.
     */
    public CpmExpressionResolver(String expression, String level) {
        this.expression = expression;
        this.level = level;
        // The pattern takes the text before the first "(" as the property and the text up to the
        // next ")" as the field path, e.g. "dueDate(entity.dueDate)" gives property "dueDate" and
        // field path "entity.dueDate".
        Matcher matcher = FIELD_PATH_EXPRESSION.matcher(expression);
        if (matcher.find()) {
            property = matcher.group(1);
            params.put(FIELD_PATH, matcher.group(2));
        } else {
            // Without parentheses the whole expression is the property and no field path is stored
            // yet; getFieldPath resolves it later.
            property = expression;
        }
        // A "class=..." property replaces the map wholesale, so a field path captured from
        // parentheses is dropped and must be resolved by the named class.
        if (property.startsWith(CLASS) && CLASS.equals(StringUtils.substringBefore(property, "=").trim())) {
            params = parseParams(property);
        }
    }

    /**
     * Gets the property of the expression.
     * 
     * @return the property of the expression
     */
    public String getProperty() {
        return property;
    }

    /**
     * Gets the expression in the configuration of the CPM rule.
     * 
     * @return the expression in the configuration of the CPM rule
     */
    protected String getExpression() {
        return expression;
    }

    /**
     * Gets the params map.
     * 
     * @return the params map
     */
    protected Map<String, Object> getParams() {
        return params;
    }

    /**
     * Gets the level of the CPM rule.
     * 
     * @return the level of the CPM rule
     */
    protected String getLevel() {
        return level;
    }

    /**
     * Resolve the CPM builder. Put the params map of the CPM rule to the params map to build. And the subclass can put
     * some dynamic data to the parameter.
     * 
     * @param params
     *            the parameters of the CPM rule.
     * @return the resolve result of the expression.
     */
    public final Object resolve(Map<String, Object> params) {
        // The caller's params are merged into the resolver's own map, so keys like doc and refDoc
        // persist there and overwrite earlier values on the next call.
        getResolver().getParams().putAll(params);
        // The named class is built with the same expression and level, so its own constructor
        // parses the same text again.
        return getResolver().resolve();
    }

    /**
     * Gets the resolver.
     * 
     * @return the resolver.
     */
    protected CpmExpressionResolver getResolver() {
        if (this.resolver == null) {
            // The resolver is looked up once and cached; with no "class" param this instance
            // resolves itself.
            String clazzName = (String) getParams().get(CLASS);
            if (clazzName == null) {
                this.resolver = this;
            } else {
                try {
                    @SuppressWarnings("unchecked")
                    Class<Object> clazz = (Class<Object>) Class.forName(clazzName);
                    Constructor<?> constructor = clazz.getConstructor(String.class, String.class);
                    // The class must be a CpmExpressionResolver subclass with a public (String,
                    // String) constructor, or the cast or lookup fails.
                    CpmExpressionResolver resolver = (CpmExpressionResolver) constructor.newInstance(expression,
                            level);
                    this.resolver = resolver;
                } catch (Exception e) {
                    // Any failure is only logged and the resolver stays null, so resolve and
                    // getFieldPath then throw a NullPointerException and the load is retried on
                    // the next call.
                    logger.info("Error getting the resolver.", e);
                }
            }
        }
        return this.resolver;
    }

    /**
     * Parses the configured parameters in the expression.
     * 
     * @param expression
     *            The expression of the parameters. Such as "class=className&amp;param1=value1".
     * @return the parameters of the CPM builder.
     */
    private Map<String, Object> parseParams(String expression) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Each "key=value" pair is split on "&"; an item without "=" has no second element and
        // throws ArrayIndexOutOfBoundsException.
        String[] list = StringUtils.split(expression, "&");
        for (String item : list) {
            String[] values = StringUtils.split(item, "=");
            // A repeated key keeps the last value; surrounding spaces are trimmed, e.g. " class =
            // a.B " gives "class" to "a.B".
            params.put(values[0].trim(), values[1].trim());
        }
        return params;
    }

    /**
     * Resolve the field path of the CPM task.
     * 
     * @return Field path of the CPM task.
     */
    public final String getFieldPath() {
        // The resolved path is stored in this instance's map, so the delegate's resolveFieldPath
        // runs at most once while it returns non-null.
        if (getParams().get(FIELD_PATH) == null) {
            getParams().put(FIELD_PATH, getResolver().resolveFieldPath());
        }
        return (String) getParams().get(FIELD_PATH);
    }

    /**
     * Resolves the CPM builder. Each subclass should implement this abstract method to resolve the entity dynamic data.
     * 
     * @return the resolve result of the expression.
     */
    protected abstract Object resolve();

    /**
     * Resolves the field path of the CPM task.
     * 
     * @return Field path of the CPM task.
     */
    protected abstract String resolveFieldPath();
}
