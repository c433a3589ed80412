package com.core.cbx.util;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.el.CoreEL;
import com.core.cbx.el.ExpressionContext;
import com.core.cbx.el.exception.ExpressionException;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;

import java.util.Collection;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Detects whether a field of an entity changed from one value to another between two copies of
 * the entity (before and after a save).
 */
public final class FieldChangeUtil {

    /**
     * Expected value that matches any value, including none.
     */
    public static final String ANY_VALUE = "$ANY";

    /**
     * Prefix of a field expression that is evaluated as EL against the entity, e.g. "entity.code".
     */
    private static final String EL_PREFIX = "entity.";

    private static final String FIELD_STATUS = "status";
    private static final String FIELD_CODE = "code";
    private static final String CRITERIA_SOURCE_ID = "sourceId";
    private static final String CRITERIA_FROM_VALUE = "fromValue";
    private static final String CRITERIA_TO_VALUE = "toValue";

    private static final CNTLogger LOGGER = LogFactory.getLogger(FieldChangeUtil.class);

    private FieldChangeUtil() {
    }

    /**
     * Whether the field changed from fromValue to toValue. The field is either a field id of the
     * entity or an EL expression starting with "entity." (e.g. "entity.code"). A referenced entity
     * value is compared by its code. An unchanged value is never a change event; "$ANY" as
     * fromValue or toValue matches any value. A null entity has no value.
     */
    public static boolean isFieldChangeEvent(final String fieldExp, final DynamicEntity before,
            final DynamicEntity after, final String fromValue, final String toValue) {
        final String beforeValue = getFieldValue(fieldExp, before);
        final String afterValue = getFieldValue(fieldExp, after);
        // Checked first, so even "$ANY" to "$ANY" needs a real change; two null values count as
        // equal and never match.
        if (StringUtils.equals(beforeValue, afterValue)) {
            return false;
        }
        // E.g. before "draft" and after "active" match fromValue "$ANY" and toValue "active". A
        // null fromValue matches only a missing before value, such as on a new entity.
        return isMatched(fromValue, beforeValue) && isMatched(toValue, afterValue);
    }

    /**
     * Whether the status of an item changed as the listener criteria describe: the criteria's
     * sourceId names the item (compared with the item's idFieldId; blank means any item), and its
     * fromValue and toValue the status before and after. With no collectionFieldId the two
     * entities are themselves the item; otherwise the items are the entries of that collection,
     * paired between before and after by idFieldId.
     */
    public static boolean isFieldChangeEvent(final String collectionFieldId, final String idFieldId,
            final DynamicEntity before, final DynamicEntity after, final DynamicEntity criteria) {
        // A null before is allowed and reads as no value, so a new entity or a newly added item
        // can still match.
        if (after == null || criteria == null) {
            return false;
        }
        // Criteria values are compared as text; a missing one becomes null.
        final String sourceId = ObjectUtils.toString(criteria.get(CRITERIA_SOURCE_ID), null);
        final String fromValue = ObjectUtils.toString(criteria.get(CRITERIA_FROM_VALUE), null);
        final String toValue = ObjectUtils.toString(criteria.get(CRITERIA_TO_VALUE), null);

        if (StringUtils.isEmpty(collectionFieldId)) {
            // The item is identified by the after copy's id.
            return isItemMatched(sourceId, idFieldId, after)
                    && isFieldChangeEvent(FIELD_STATUS, before, after, fromValue, toValue);
        }

        final Collection<? extends DynamicEntity> afterItems = after.getEntityCollection(collectionFieldId);
        if (afterItems == null) {
            return false;
        }
        // Without a before collection every item has no before value.
        final Collection<? extends DynamicEntity> beforeItems = before == null ? null
                : before.getEntityCollection(collectionFieldId);
        for (final DynamicEntity afterItem : afterItems) {
            if (!isItemMatched(sourceId, idFieldId, afterItem)) {
                continue;
            }
            // Items pair by equal id value. An item absent before gets null, so its status counts
            // as changed from none.
            final DynamicEntity beforeItem = findItem(beforeItems, idFieldId, afterItem.get(idFieldId));
            if (isFieldChangeEvent(FIELD_STATUS, beforeItem, afterItem, fromValue, toValue)) {
                // One matching item is enough; the remaining items are not checked.
                return true;
            }
        }
        return false;
    }

    private static boolean isItemMatched(final String sourceId, final String idFieldId, final DynamicEntity item) {
        // A blank sourceId matches every item; otherwise it is compared with the item's id as
        // text.
        return StringUtils.isBlank(sourceId)
                || StringUtils.equals(sourceId, ObjectUtils.toString(item.get(idFieldId), null));
    }

    private static DynamicEntity findItem(final Collection<? extends DynamicEntity> items, final String idFieldId,
            final Object idValue) {
        if (items != null) {
            for (final DynamicEntity item : items) {
                // When ids repeat, the first item with an equal id is used; a null idValue pairs
                // with the first item without an id.
                if (ObjectUtils.equals(idValue, item.get(idFieldId))) {
                    return item;
                }
            }
        }
        return null;
    }

    private static boolean isMatched(final String expected, final String actual) {
        return ANY_VALUE.equals(expected) || StringUtils.equals(expected, actual);
    }

    /**
     * The value of the field as text; a referenced entity gives its code. An expression that
     * cannot be evaluated is logged and gives null.
     */
    private static String getFieldValue(final String fieldExp, final DynamicEntity entity) {
        if (entity == null) {
            return null;
        }
        Object value;
        if (StringUtils.startsWith(fieldExp, EL_PREFIX)) {
            try {
                // A failed evaluation gives null, which counts as no value for the comparison.
                value = CoreEL.evaluate(fieldExp, new ExpressionContext(entity));
            } catch (ExpressionException e) {
                LOGGER.warn(e.getId(), "Cannot evaluate field expression: " + fieldExp, e);
                value = null;
            }
        } else {
            value = entity.get(fieldExp);
        }
        // Compared by code so that two copies of the same referenced entity, being different
        // objects, compare equal.
        if (value instanceof DynamicEntity) {
            value = ((DynamicEntity) value).get(FIELD_CODE);
        }
        return ObjectUtils.toString(value, null);
    }
}
