/*
 * Turns Restriction trees into SQL text for either an entity or a view. For views,
 * toViewWhereClause calls toRestrictionSql, which points each unprocessed expression's property
 * operands at the mapped view fields, fills in data types and formats, and formats the tree for
 * the current database type; toOrderBySql renames each Order's property the same way and joins
 * them. For entities, processForViewSql rewrites operands to "{table}.column" names resolved
 * through entity definitions, following at most one lookup field, and toEntitySql prints a
 * restriction as it stands. Rewriting changes the passed restriction in place and marks each
 * expression with an sql type, so a second pass skips it.
 */
package com.core.cbx.data.search;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.entity.Expression;
import com.core.cbx.data.search.entity.Node;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.data.search.entity.Operand;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.util.FormatUtil;
import com.core.cbx.view.entity.ViewColumn;
import com.core.cbx.view.entity.ViewDefinition;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public final class RestrictionHelper {
    private static final CNTLogger LOGGER = LogFactory.getLogger(RestrictionHelper.class);

    private RestrictionHelper() {
    }

    /**
     * Returns null for an unknown entity, a null restriction or a restriction without an
     * expression. Operands are printed as they stand, e.g. as processForViewSql left them; the
     * entity definition only gates the call.
     */
    public static String toEntitySql(String entityName, Restriction restriction) throws DataException {
        EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);

        if ((entityDef == null) || (restriction == null)) {
            return null;
        }

        String result = null;
        if (restriction.getExpression() != null) {
            Node node = restriction.getExpression();
            node.setFormatter(SearchCriterionFormatter.getFormatter(DaoFactory.getInstance().getDbType()));
            result = node.toString();
        }
        return result;
    }

    /**
     * Operands of type 41 name entity properties and are replaced by the column from getColumn;
     * for a nature-1 operand the expression also takes the column's data type.
     */
    private static void processExpression(EntityDefinition entityDef, Expression e) throws DataException {
        for (Operand op : e.getAllOperands()) {
            if (op.getType() == 41) {
                Object[] column = getColumn(entityDef, op.getValue());
                op.setValue((String) column[0]);
                if (op.getNature() == 1) {
                    e.setDataType((Integer) column[1]);
                }
            }
        }
    }

    /**
     * Maps field types to the same data-type codes that mapViewColumnType returns: timestamp 4,
     * date 3, integer or decimal 1, anything else 2.
     */
    private static int mapFieldType2ColumnType(String fieldType) {
        if (EntityDefModel.isTimestampFieldType(fieldType)) {
            return 4;
        }
        if (EntityDefModel.isDateFieldType(fieldType)) {
            return 3;
        }
        if (EntityDefModel.isIntegerFieldType(fieldType) || EntityDefModel.isDecimalFieldType(fieldType)) {
            return 1;
        }
        return 2;
    }

    /**
     * "a.b" reads field b of the entity that field a refers to. A plain "a" that is a lookup field
     * is followed through its entity lookup and lookup key; any other plain field is read from
     * this entity. The table is the product or custom one, chosen per field, and the result is
     * {"{TABLE}.COLUMN", type}. Any exception inside is logged and becomes the "Invalid property
     * name" DataException.
     */
    private static Object[] getColumn(EntityDefinition entityDef, String propertyName) throws DataException {
        String columnName = null;
        int columnType = 0;
        if (StringUtils.isNotEmpty(propertyName)) {
            try {
                String lookupKey = StringUtils.substringAfter(propertyName, ".");
                boolean isLookup = false;
                String lookupName = null;
                String tableName = null;
                FieldDefinition fieldDef = null;
                if (StringUtils.isNotEmpty(lookupKey)) {
                    lookupName = StringUtils.substringBefore(propertyName, ".");
                    isLookup = true;
                } else {
                    lookupKey = propertyName;
                    fieldDef = entityDef.getFieldDefinition(lookupKey);
                    if (EntityDefModel.isLookupFieldType(fieldDef.getFieldType())) {
                        isLookup = true;
                        lookupName = fieldDef.getEntityLookup();
                        lookupKey = fieldDef.getEntityLookupKey();
                    }
                }

                if (isLookup) {
                    EntityDefinition lookupEntity = EntityDefManager.getLatestEntityDefinition(entityDef
                            .getFieldDefinition(lookupName).getEntityLookup());
                    fieldDef = lookupEntity.getFieldDefinition(lookupKey);
                    tableName = fieldDef.isProductField() ? lookupEntity.getProductTableName() : lookupEntity
                            .getCustomTableName();
                } else {
                    tableName = fieldDef.isProductField() ? entityDef.getProductTableName() : entityDef
                            .getCustomTableName();
                }

                columnType = mapFieldType2ColumnType(fieldDef.getFieldType());
                columnName = "{" + tableName + "}." + fieldDef.getColumnName();
            } catch (Exception e) {
                LOGGER.error("", "getColumn()", e);
            }
        }
        if (StringUtils.isEmpty(columnName)) {
            throw new DataException("020001", "Invalid property name : " + propertyName);
        }
        return new Object[] { columnName, Integer.valueOf(columnType) };
    }

    /**
     * Skips expressions already rewritten (sql type not 0) and those of type 101; the rest are
     * marked with sql type 1, unlike the 2 used for views.
     */
    public static void processForViewSql(String entityName, Restriction restriction) throws DataException {
        if ((restriction == null) || (restriction.getExpression() == null)) {
            return;
        }
        EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
        for (Expression e : SearchCriterionProcessor.getExpressionList(restriction.getExpression())) {
            if ((e.getSqlType() != 0) || (e.getType() == 101)) {
                continue;
            }

            processExpression(entityDef, e);
            e.setSqlType(1);
        }
    }

    /**
     * Example: a null restriction and orders [asc("name")], where name maps to NAME_COL, give "1 =
     * 1 ORDER BY NAME_COL ASC". A null view gives an empty string even when orders are given.
     */
    public static String toViewWhereClause(ViewDefinition viewDef, Restriction restriction, List<Order> orders)
            throws DataException {
        StringBuffer sb = new StringBuffer();
        if (viewDef != null) {
            sb.append(toRestrictionSql(viewDef, restriction));
            // An empty condition becomes 1 = 1, so the text always has a condition before any
            // ORDER BY.
            if (sb.length() == 0) {
                sb.append("1 = 1");
            }

            if (!CollectionUtils.isEmpty(orders)) {
                sb.append(" ORDER BY ");
                sb.append(toOrderBySql(viewDef, orders));
            }
        }
        return sb.toString();
    }

    /**
     * Null expressions are skipped too; marking with sql type 2 stops a later call on the same
     * restriction from mapping names again.
     */
    private static void processNode(ViewDefinition viewDef, NonTerminatingNode node) throws DataException {
        for (Expression e : SearchCriterionProcessor.getExpressionList(node)) {
            if ((e == null) || (e.getSqlType() != 0) || (e.getType() == 101)) {
                continue;
            }

            processExpression(viewDef, e);
            e.setSqlType(2);
        }
    }

    /**
     * A missing view column throws 040006; without a mapped field, the operand keeps the column
     * id. A data type already set is kept, except for like-type expressions, whose type is always
     * reset from the column type; if no format is set, they get a date-time or date format. A
     * column's data format overrides any format set earlier.
     */
    private static void processExpression(ViewDefinition viewDef, Expression e) throws DataException {
        for (Operand op : e.getAllOperands()) {
            if (op.getType() == 41) {
                ViewColumn viewColumn = viewDef.getColumn(op.getValue());
                if (viewColumn == null) {
                    throw new DataException("040006", "Not found view column definition: " + op.getValue());
                }

                String mappedField = viewColumn.getMappedField();
                if (StringUtils.isNotEmpty(mappedField)) {
                    op.setValue(mappedField);
                }

                String columnType = viewColumn.getColumnType();
                if ((e.getDataType() == 0)
                        && (op.getNature() == 1)) {
                    e.setDataType(mapViewColumnType(columnType));
                }

                String dataFormat = viewColumn.getDataFormat();
                if (StringUtils.isNotEmpty(dataFormat)) {
                    e.setDataFormat(dataFormat);
                }
                if (isExpressionLikeType(e.getType())) {
                    int dataType = mapViewColumnType(columnType);
                    e.setDataType(dataType);

                    if (StringUtils.isEmpty(e.getDataFormat())) {
                        if (dataType == 4) {
                            e.setDataFormat(FormatUtil.getDateTimeFormat());
                        } else if (dataType == 3) {
                            e.setDataFormat(FormatUtil.getDateFormat());
                        }
                    }
                }
            }
        }
    }

    /**
     * @param columnType
     */
    private static int mapViewColumnType(String columnType) {
        // "DateTime" is tested before "Date" because every DateTime type also starts with Date and
        // would otherwise map to 3.
        if (StringUtils.startsWith(columnType, "DateTime")) {
            return 4;
        }
        if (StringUtils.startsWith(columnType, "Date")) {
            return 3;
        }
        if (StringUtils.startsWith(columnType, "Number")) {
            return 1;
        }
        return 2;
    }

    /**
     * Returns "" for a null view, restriction or expression; otherwise the restriction's
     * expression is rewritten in place and then printed.
     */
    public static String toRestrictionSql(ViewDefinition viewDef, Restriction restriction) throws DataException {
        StringBuffer sb = new StringBuffer();
        if ((viewDef == null) || (restriction == null) || (restriction.getExpression() == null)) {
            return sb.toString();
        }

        NonTerminatingNode node = restriction.getExpression();
        processNode(viewDef, node);
        node.setFormatter(SearchCriterionFormatter.getFormatter(DaoFactory.getInstance().getDbType()));
        sb.append(node.toString());
        return sb.toString();
    }

    public static String toOrderBySql(ViewDefinition viewDef, List<Order> orders) throws DataException {
        StringBuffer sb = new StringBuffer();

        if ((viewDef == null) || (CollectionUtils.isEmpty(orders))) {
            return sb.toString();
        }

        for (int i = 0; i < orders.size(); i++) {
            if (i != 0) {
                sb.append(", ");
            }
            // Works on a clone, so renaming the property leaves the caller's Order untouched; e.g.
            // a ascending and b descending nulls last give "A_COL ASC, B_COL DESC NULLS LAST" when
            // both columns are mapped.
            Order o = (Order) orders.get(i).clone();
            ViewColumn viewColumn = viewDef.getColumn(o.getPropertyName());
            if (viewColumn == null) {
                throw new DataException("040006", "Not found view column definition: " + o.getPropertyName());
            }

            String mappedField = viewColumn.getMappedField();
            if (StringUtils.isNotEmpty(mappedField)) {
                o.setPropertyName(mappedField);
            }
            sb.append(o.toString());
        }
        return sb.toString();
    }

    /**
     * 17 is the type Restriction.like uses; expressions of these types take their data type, and a
     * default format, from the view column whatever was set before.
     */
    private static boolean isExpressionLikeType(int type) {
        return (type == 17) || (type == 18)
                || (type == 23)
                || (type == 24)
                || (type == 25)
                || (type == 26);
    }
}
