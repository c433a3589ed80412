package com.core.cbx.util;

import com.core.cbx.data.entity.DynamicEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The Class VariableResolver. <br/>
 * This class is used to resolve an entity expression for a root entity.<br/>
 * E.g: resolve "entity.order.item" for a root entity, this class will return all the related item entities. <br/>
 */
public class VariableResolver {

    /**
     * Resolve.
     *
     * @param root       the root entity
     * @param expression the entity expression
     * @return the collection of result entity
     */
    public Object resolve(final DynamicEntity root, final String expression) {
        // The result is always a new list, so callers may modify it. The return type is Object,
        // and recursive calls cast it back to a collection.
        List<DynamicEntity> resultEntities = new ArrayList<>();
        // A blank expression or the bare root name resolves to the root itself.
        if (StringUtils.isBlank(expression) || StringUtils.equals("entity", expression)) {
            resultEntities.add(root);
        } else {
            //skip the leading path segment
            String trimmedExpression = StringUtils.substringAfter(expression, ".");
            // Each call strips one leading segment. For example, "entity.order.item" becomes
            // "order.item" here, and the recursion later receives "item".
            String[] paths = StringUtils.split(trimmedExpression, ".");
            if (paths.length == 1) {
                Object lastLevelEntities = root.get(paths[0]);
                // Deleted single entities are skipped at the last level. Collections are added
                // whole, including deleted members and nulls.
                if (lastLevelEntities instanceof DynamicEntity && !((DynamicEntity) (lastLevelEntities))
                        .isDeletedEntity()) {
                    resultEntities.add((DynamicEntity) lastLevelEntities);
                } else if (lastLevelEntities instanceof Collection<?>) {
                    resultEntities.addAll((Collection<DynamicEntity>) lastLevelEntities);
                }
            } else if (paths.length > 1) {
                Object subLevelEntities = root.get(paths[0]);
                if (subLevelEntities instanceof DynamicEntity && !((DynamicEntity) (subLevelEntities)).isDeletedEntity()) {
                    DynamicEntity child = (DynamicEntity) subLevelEntities;
                    // The recursion receives the trimmed expression, whose first segment is again
                    // stripped. That is why the path is passed in full rather than paths[1..].
                    resultEntities.addAll((Collection<DynamicEntity>) resolve(child, trimmedExpression));
                } else if (subLevelEntities instanceof Collection<?>) {
                    Collection<DynamicEntity> childEntities = (Collection<DynamicEntity>) subLevelEntities;
                    for (DynamicEntity child : childEntities) {
                        // At intermediate levels, deleted children of a collection are not
                        // descended into. A null element would throw here.
                        if (!child.isDeletedEntity()) {
                            resultEntities.addAll((Collection<DynamicEntity>) resolve(child, trimmedExpression));
                        }
                    }
                }
            }
        }
        return resultEntities;
    }

}
