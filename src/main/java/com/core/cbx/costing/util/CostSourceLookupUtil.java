/*
 * Resolves a Money value for a document by fetching a filter expression from the
 * EntityExpressionLookup table, keyed by the document's entity name and the given type. It then
 * substitutes the document's field values into that expression and turns it into a restriction
 * that picks currency and amount from the lookup named by the type. findSourceCurrency drives this
 * flow, and getEntityFieldValue resolves each referenced field, walking dotted paths through
 * nested maps.
 */
package com.core.cbx.costing.util;

import com.core.cbx.common.util.RegularUtil;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.LookupManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.el.ExpressionContext;
import com.core.cbx.el.ExpressionSQLConverter;
import com.core.cbx.el.exception.ExpressionException;

import java.math.BigDecimal;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Utilities for costing
 */
public final class CostSourceLookupUtil {

    /**
     * Lookup whose rows match on entity name (custText2) and type (custText3) and hold the
     * expression in custText1.
     */
    public static final String ENTITY_EXPRESSION_LOOKUP = "EntityExpressionLookup";

    /**
     * Regular expression pattern for document entity field, such as:
     * doc.custText1, doc.costFlow.currency
     */
    public static final String REG_DOC_FIELD = "(doc\\.([a-zA-Z0-9]+\\.?[a-zA-Z0-9]+))+";

    /**
     * This method is meant to make call, thus turn off default constructor.
     */
    private CostSourceLookupUtil() {
        // Throwing here also stops reflective instantiation.
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null when no expression is configured or when the selected row lacks a currency or
     * an amount; a blank type or a null doc raises DataException.
     */
    public static Money findSourceCurrency(String type, DynamicEntity doc) throws DataException {
        Money value = null;
        if (StringUtils.isBlank(type) || doc == null) {
            throw new DataException("030005", "type:" + type + ",doc:" + doc);
        }

        String expression = LookupManager.lookupText(ENTITY_EXPRESSION_LOOKUP, "custText1",
                Restriction.and(Restriction.eq("custText2", doc.getEntityName()),
                        Restriction.eq("custText3", type)));

        if (StringUtils.isBlank(expression)) {
            // if cannot find expression, return null

            return null;
        } else {

            String[] fields = RegularUtil.extract(REG_DOC_FIELD, expression);

            for (String f : fields) {
                // A missing field becomes the literal null and a number goes in unquoted; any
                // other value is quoted, with single quotes doubled, so O'Neil becomes 'O''Neil'.
                String replacement = "null";
                Object val = getEntityFieldValue(doc, StringUtils.substringAfter(f, "doc."));
                if (val != null) {
                    if (val instanceof Number) {
                        replacement = val.toString();
                    } else {
                        replacement = "'" + StringUtils.replace(ObjectUtils.toString(val), "'", "''") + "'";
                    }
                }

                // The lookahead stops a replacement of doc.custText1 from touching doc.custText10
                // or a longer dotted path; quoteReplacement keeps any $ or backslash in a value
                // literal.
                expression = expression.replaceAll(Pattern.quote(f) + "(?!\\.?[a-zA-Z0-9])",
                        Matcher.quoteReplacement(replacement));
            }

            try {
                Restriction restriction = ExpressionSQLConverter.toRestriction(expression,
                        new ExpressionContext(DynamicEntityModel.createDynamicEntity("Lookup")));

                // Both reads use the same restriction, so the currency and the amount come from
                // the rows the expression selects.
                String currency = LookupManager.lookupText(type, "custText1", restriction);

                BigDecimal amount = (BigDecimal) LookupManager.lookupNumber(type, "custDecimal1",
                        restriction);

                if (currency == null || amount == null) {
                    return null;
                } else {
                    value = new Money(currency, amount);
                    return value;
                }
            } catch (ExpressionException e) {
                throw new DataException("030002", e);
            }

        }
    }

    /**
     * Get entity field value.
     * 
     * @param entity the entity
     * @param name the field name
     * @return the field value
     */
    private static Object getEntityFieldValue(Map<String, Object> entity, String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }

        Object value = null;

        // If field is a dotted one process it step by step
        if (StringUtils.contains(name, ".")) {
            // A step that is not a Map, including null, ends the walk with null; for example,
            // costFlow.currency reads the costFlow map and then its currency entry.
            String[] fields = StringUtils.split(name, ".");
            value = entity;
            for (int i = 0; i < fields.length; i++) {
                String field = fields[i];
                if (value instanceof Map) {
                    value = ((Map<?, ?>) value).get(field);
                } else {
                    value = null;
                    break;
                }

            }
        } else {
            value = entity.get(name);
        }

        return value;
    }
}
