/*
 * Builds a search whose FROM clause left-joins from the searched entity up a chain of parent
 * entities to a main entity, so conditions can apply to both the searched entity and the main one.
 * The constructor reverses the given path. appendFromClause then walks it outward from the
 * searched entity, emitting one or more LEFT OUTER JOINs per step; the last step is aliased m0_,
 * and the main custom table is joined as m1_. addMainRestriction rewrites main-entity property
 * names into m0_/m1_ columns as each restriction is added. appendCriterion then ANDs those with
 * the criterion's own restrictions into the WHERE clause.
 */
package com.core.cbx.data.search;

import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.entity.Expression;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.data.search.entity.Operand;
import com.core.cbx.database.DaoFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.jdbc.SelectBuilder;

public class LeftJoinCriterion extends Criterion {

    /**
     * Format arguments are: 1 the table, 2 its alias, 3 the column on the joined table, 4 an alias
     * already in the query, 5 its column. For example ("T_SUP","j0_","ID","m0_","SUP_ID") gives "
     * T_SUP j0_ ON j0_.ID = m0_.SUP_ID".
     */
    private static final String SQL_LEFT_JOIN = " %1$s %2$s ON %2$s.%3$s = %4$s.%5$s";

    /**
     * Alias of the main entity's product table: it is always the last join of the path, and
     * getMainColumn qualifies product fields with it.
     */
    private static final String MAIN_PRODUCT_TABLE_ALIAS = "m0_";
    /**
     * Alias of the main entity's custom table, joined to m0_ by ID at the end of appendFromClause;
     * getMainColumn qualifies custom fields with it.
     */
    private static final String MAIN_CUSTOM_TABLE_ALIAS = "m1_";

    /**
     * Intermediate parent tables are named j<step>_, e.g. j0_, j1_.
     */
    private static final String JOIN_TABLE_ALIAS_PREFIX = "j";
    private static final String JOIN_TABLE_ALIAS_SUFFIX = "_";
    /**
     * Many-to-many link tables are named r<k>_, where k counts only link steps.
     */
    private static final String M2M_JOIN_TABLE_ALIAS_PREFIX = "r";

    /**
     * The parent path in reverse, so index 0 is the parent nearest the searched entity and the
     * last index is the main entity.
     */
    private final List<PathInfo> reversePath;
    /**
     * Null until addMainRestriction is first called; appendCriterion uses that null to decide
     * whether to emit a WHERE at all.
     */
    private List<Restriction> mainRestrictions;
    private final EntityDefinition mainEntityDef;

    /**
     * One step of the path: a parent entity and the field on it that refers to the entity below.
     */
    public static class PathInfo {
        private final EntityDefinition entityDef;
        private final FieldDefinition fieldDef;

        public PathInfo(EntityDefinition entityDef, FieldDefinition fieldDef) {
            this.entityDef = entityDef;
            this.fieldDef = fieldDef;
        }

        public FieldDefinition getFieldDef() {
            return this.fieldDef;
        }

        public EntityDefinition getEntityDef() {
            return this.entityDef;
        }
    }

    /**
     * parentPath must be non-empty and start at the main entity, since its first element fixes
     * mainEntityDef; a copy is reversed, so the caller's list keeps its order.
     */
    public LeftJoinCriterion(EntityDefinition entityDef, List<PathInfo> parentPath) throws DataException {
        super(entityDef);
        this.mainEntityDef = parentPath.get(0).getEntityDef();
        this.reversePath = new ArrayList<PathInfo>(parentPath);
        Collections.reverse(this.reversePath);
    }

    @Override
    protected void appendFromClause() {
        // The superclass clause comes first because the joins below start from its
        // PRODUCT_TABLE_ALIAS.
        super.appendFromClause();

        // joined entity definition
        EntityDefinition childEntityDef = getEntityDef();
        String childTableAlias = PRODUCT_TABLE_ALIAS;
        // Counted apart from the step index, so if only step 1 is many-to-many its link table is
        // r0_.
        int m2mJoinTableAliasIndex = 0;
        // Example: path [Main/a, Mid/b] reversed is [Mid/b, Main/a]; step 0 joins Mid as j0_
        // against the searched table, and step 1 joins Main as m0_ against j0_.
        for (int i = 0; i < this.reversePath.size(); i++) {
            PathInfo parentPathInfo = this.reversePath.get(i);
            EntityDefinition parentEntityDef = parentPathInfo.getEntityDef();
            FieldDefinition parentFieldDef = parentPathInfo.getFieldDef();

            // The parent field's lookup key names the field on the child that the parent points
            // at.
            String childFieldId = parentFieldDef.getEntityLookupKey();
            FieldDefinition childFieldDef = childEntityDef.getFieldDefinition(childFieldId);

            // A refer table marks a many-to-many step: the link row's lookup column matches the
            // child's id, and the link then stands in as the child for the parent join below.
            boolean isManytoMany = !StringUtils.isEmpty(parentFieldDef.getReferTable());
            if (isManytoMany) {

                String m2mTableAlias = getM2mTableAlias(m2mJoinTableAliasIndex++);
                String lookupColumn = parentFieldDef.getLookupColumn();
                SelectBuilder.LEFT_OUTER_JOIN(String.format(SQL_LEFT_JOIN, parentFieldDef.getReferTable(), m2mTableAlias,
                        lookupColumn, childTableAlias, "id"));

                childTableAlias = m2mTableAlias;
            }

            String joinTableAlias = getJoinTableAlias(parentEntityDef, i);

            boolean isOneToOne = EntityDefModel.isEntityType(parentFieldDef.getFieldType());
            // Only many-to-many steps can do without childFieldDef, since other steps take the
            // child join column from it.
            if (!isManytoMany && (null == childFieldDef)) {
                logger.warn("WARN", "childFieldDef is null");
            }
            // Entity-typed parent field: parent.column = child.fieldColumn. Otherwise: parent.id =
            // child.fieldColumn, or parent.id = link.keyColumn after a many-to-many link.
            // A custom entity-typed parent field is matched on the parent's custom table (c<index>_),
            // and the parent's product table then joins to it by ID.
            String parentJoinColumn = isOneToOne ? parentFieldDef.getColumnName() : "id";
            String childJoinColumn = isManytoMany ? parentFieldDef.getKeyColumn() : childFieldDef.getColumnName();
            if (isOneToOne && !parentFieldDef.isProductField()) {
                String customTableAlias = "c" + String.valueOf(i) + JOIN_TABLE_ALIAS_SUFFIX;
                SelectBuilder.LEFT_OUTER_JOIN(String.format(SQL_LEFT_JOIN, parentEntityDef.getCustomTableName(),
                        customTableAlias, parentJoinColumn, childTableAlias, childJoinColumn));
                childTableAlias = customTableAlias;
                parentJoinColumn = "ID";
                childJoinColumn = "ID";
            }
            // Joins the parent's product table against whichever table was joined last: the child,
            // the link table or the parent's custom table.
            SelectBuilder.LEFT_OUTER_JOIN(String.format(SQL_LEFT_JOIN, parentEntityDef.getProductTableName(),
                    joinTableAlias, parentJoinColumn, childTableAlias, childJoinColumn));

            // update child table alias
            childTableAlias = joinTableAlias;
            // update child entity definition
            childEntityDef = parentEntityDef;

        }

        // Makes m1_ available for the main-entity custom fields that getMainColumn resolves.
        if (this.reversePath.size() > 0 && StringUtils.isNotEmpty(this.mainEntityDef.getCustomTableName())) {
            SelectBuilder.LEFT_OUTER_JOIN(String.format(SQL_LEFT_JOIN, this.mainEntityDef.getCustomTableName(),
                    MAIN_CUSTOM_TABLE_ALIAS, "ID", MAIN_PRODUCT_TABLE_ALIAS,
                    "ID"));
        }
    }

    /**
     * If neither list was ever set, no WHERE clause is added; otherwise the criterion's
     * restrictions precede the main ones in the merged node.
     */
    @Override
    protected void appendCriterion() throws DataException {
        // list of all the nodes
        List<NonTerminatingNode> nodes = new ArrayList<NonTerminatingNode>();

        // add all the restrictions to the list
        List<Restriction> restrictions = getRestrictions();
        if ((null == restrictions) && (null == this.mainRestrictions)) {
            return;
        }
        if (null != restrictions) {
            for (Restriction res : restrictions) {
                nodes.add(res.getExpression());
            }
        }
        if (null != this.mainRestrictions) {
            for (Restriction res : this.mainRestrictions) {
                nodes.add(res.getExpression());
            }
        }

        // group all together via AND
        NonTerminatingNode node = Restriction.PCR.merge(nodes, 1);
        // A null merge result still yields a WHERE clause, using the always-true 1 = 1.
        if (null == node) {
            SelectBuilder.WHERE("1 = 1");
        } else {
            // The text of the condition depends on the database type that DaoFactory reports.
            node.setFormatter(SearchCriterionFormatter.getFormatter(DaoFactory.getInstance().getDbType()));
            SelectBuilder.WHERE(node.toString());
        }
    }

    /**
     * The last step is the main entity, so it takes m0_ whatever its index; earlier steps use
     * their index, e.g. j0_, j1_.
     */
    private String getJoinTableAlias(EntityDefinition entityDef, int index) {
        if (index + 1 == reversePath.size()) {
            return MAIN_PRODUCT_TABLE_ALIAS;
        }
        return JOIN_TABLE_ALIAS_PREFIX + String.valueOf(index) + JOIN_TABLE_ALIAS_SUFFIX;
    }

    private String getM2mTableAlias(int index) {
        return M2M_JOIN_TABLE_ALIAS_PREFIX + String.valueOf(index) + JOIN_TABLE_ALIAS_SUFFIX;
    }

    /**
     * The list is created even for a null restriction, so appendCriterion will then emit a WHERE.
     * The expression is rewritten in place before it is stored, so the caller's Restriction
     * changes too.
     */
    public void addMainRestriction(Restriction re) throws DataException {
        if (this.mainRestrictions == null) {
            this.mainRestrictions = new ArrayList<Restriction>();
        }
        if (re != null) {
            processMainNode(re.getExpression());
            this.mainRestrictions.add(re);
        }
    }

    /**
     * Expressions already rewritten (sql type not 0) or of type 101 are left alone; marking the
     * rest with sql type 1 keeps a restriction added twice from being rewritten twice.
     */
    private void processMainNode(NonTerminatingNode node) throws DataException {
        for (Expression e : SearchCriterionProcessor.getExpressionList(node)) {
            if (e.getSqlType() == 0 && e.getType() != 101) {
                processMainExpression(e);
                e.setSqlType(1);
            }
        }
    }

    /**
     * Each operand of type 41 holds a main property name and is replaced by its qualified column;
     * for an operand of nature 1, the expression also takes that column's SQL type.
     */
    private void processMainExpression(Expression e) throws DataException {
        for (Operand op : e.getAllOperands()) {
            if (op.getType() == 41) {
                Object[] column = getMainColumn(op.getValue());
                op.setValue((String) column[0]);
                if (op.getNature() == 1) {
                    e.setDataType((Integer) column[1]);
                }
            }
        }
    }

    /**
     * Accepts only a plain field or field.id: "supplier.id" passes with lookup key "supplier",
     * while "supplier.name" and "a.b.id" throw. Any lookup failure, such as an unknown field, is
     * logged and ends in the "Invalid property name" DataException. Returns {alias-qualified
     * column, SQL type}, e.g. "m0_.SUP_ID" for a product field.
     */
    private Object[] getMainColumn(String propertyName) throws DataException {
        String columnName = null;
        int columnType = 0;
        if (StringUtils.isNotEmpty(propertyName)) {
            if (StringUtils.contains(propertyName, ".")
                    && (StringUtils.countMatches(propertyName, ".") != 1 || !StringUtils.endsWith(propertyName, ".id"))) {
                throw new DataException("020001", "main property name not support sub-property: " + propertyName);
            }
            try {
                String[] property = StringUtils.split(propertyName, ".");
                String lookupKey = property[0];
                FieldDefinition fieldDef = this.mainEntityDef.getFieldDefinition(lookupKey);

                columnType = getSqlColumnType(fieldDef.getFieldType());
                columnName = (fieldDef.isProductField() ? MAIN_PRODUCT_TABLE_ALIAS : MAIN_CUSTOM_TABLE_ALIAS) + "."
                        + fieldDef.getColumnName();
            } catch (Exception e) {
                logger.info(
                        "Exception is ignored when getting the man column: " + propertyName + ", msg=" + e.getMessage(),
                        e);
            }
        }
        if (StringUtils.isEmpty(columnName)) {
            throw new DataException("020001", "Invalid property name : " + propertyName);
        }
        return new Object[] { columnName, Integer.valueOf(columnType) };
    }
}
