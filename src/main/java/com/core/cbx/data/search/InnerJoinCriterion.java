/*
 * Extends Criterion so that the selected child entity is limited to rows reachable through a chain
 * of parent entities up to a main entity. The path is given from the main entity down and then
 * reversed. appendFromClause walks it from the child, adding inner joins that end at the main
 * entity under alias m0_, with its custom table under m1_. Restrictions added through
 * addMainRestriction are resolved against the main entity with those aliases and merged with the
 * child's own restrictions into one WHERE clause.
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

public class InnerJoinCriterion extends Criterion {
	/**
	 * Example: formatting with VENDOR, j0_, ID, t0_, VENDOR_ID gives " VENDOR j0_ ON j0_.ID =
	 * t0_.VENDOR_ID"; argument 2 is reused on the left of the condition.
	 */
	private static final String JOIN_ON_FORMAT = " %1$s %2$s ON %2$s.%3$s = %4$s.%5$s";

	private static final String MAIN_PRODUCT_TABLE_ALIAS = "m0_";
	private static final String MAIN_CUSTOM_TABLE_ALIAS = "m1_";
	private static final String JOIN_TABLE_ALIAS_PREFIX = "j";
	private static final String JOIN_TABLE_ALIAS_SUFFIX = "_";
	private static final String M2M_JOIN_TABLE_ALIAS_PREFIX = "r";

	/**
	 * Parent path in child-to-main order; its last entry is the main entity.
	 */
	private final List<PathInfo> reversePath;
	private List<Restriction> mainRestrictions;
	private final EntityDefinition mainEntityDef;

	/**
	 * One step of the path: a parent entity and the parent's field that refers to the child.
	 */
	public static class PathInfo {
		private final EntityDefinition entityDef;
		private final FieldDefinition fieldDef;

		public PathInfo(EntityDefinition entityDef, FieldDefinition fieldDef) {
			this.entityDef = entityDef;
			this.fieldDef = fieldDef;
		}

		public FieldDefinition getFieldDef() {
			return fieldDef;
		}

		public EntityDefinition getEntityDef() {
			return entityDef;
		}

	}

	/**
	 * parentPath.get(0) is taken as the main entity, so the path needs at least one entry. The
	 * list is copied before reversing, so the caller's list keeps its order.
	 */
	public InnerJoinCriterion(EntityDefinition entityDef, List<PathInfo> parentPath) throws DataException {
		super(entityDef);
		mainEntityDef = parentPath.get(0).getEntityDef();
		reversePath = new ArrayList<>(parentPath);
		Collections.reverse(reversePath);

	}

	/**
	 * Adds the base joins, then one join chain per path step. Trace for two steps: step 0 joins
	 * the nearer parent as j0_ against t0_, and step 1 joins the main entity as m0_ against j0_. A
	 * many-to-many step first joins the refer table as r<n>_ on its lookup column = child
	 * alias.id, then joins the parent against r<n>_ using the field's key column.
	 */
	@Override
	protected void appendFromClause() {
		super.appendFromClause();
		EntityDefinition childEntityDef = getEntityDef();
		String childTableAlias = PRODUCT_TABLE_ALIAS;
		int m2mJoinTableAliasIndex = 0;

		for (int i = 0; i < reversePath.size(); i++) {
			PathInfo parentPathInfo = reversePath.get(i);
			EntityDefinition parentEntityDef = parentPathInfo.getEntityDef();
			FieldDefinition parentFieldDef = parentPathInfo.getFieldDef();
			String childFieldId = parentFieldDef.getEntityLookupKey();
			FieldDefinition childFieldDef = childEntityDef.getFieldDefinition(childFieldId);
			//Manyto Many handle
			boolean isManytoMany = StringUtils.isEmpty(parentFieldDef.getReferTable())?false:true;
			if(isManytoMany) {
				String m2mTableAlias = getM2mTableAlias(m2mJoinTableAliasIndex++);
				String lookupColumn = parentFieldDef.getLookupColumn();
				SelectBuilder.INNER_JOIN(String.format(JOIN_ON_FORMAT, parentFieldDef.getReferTable(), m2mTableAlias, lookupColumn,
						childTableAlias, "id"));
				childTableAlias = m2mTableAlias;
			}
			String joinTableAlias = getJoinTableAlias(parentEntityDef, i);
			
			// For an entity-type parent field, the parent's own column is matched; otherwise the
			// parent's ID is matched against the child's back-reference column.
			boolean isOneToOne = EntityDefModel.isEntityType(parentFieldDef.getFieldType());
			
			if(!isManytoMany && childFieldDef==null) {
				logger.warn("WARN","childFieldDef is null");
			}
			if (parentFieldDef.isProductField()) {
				SelectBuilder.INNER_JOIN(String.format(JOIN_ON_FORMAT, parentEntityDef.getProductTableName(), joinTableAlias,
						isOneToOne ? parentFieldDef.getColumnName() : "ID", childTableAlias, isManytoMany? parentFieldDef.getKeyColumn() : childFieldDef.getColumnName()));
			} else {
				// When the parent field lives in the custom table, that table is joined first
				// under the alias plus "_" (for example j0__). The product table is then joined to
				// it by ID, so later steps can keep using the product alias.
				SelectBuilder
						.INNER_JOIN(String.format(JOIN_ON_FORMAT, parentEntityDef.getCustomTableName(), joinTableAlias + "_",
								isOneToOne ? parentFieldDef.getColumnName() : "ID", childTableAlias, isManytoMany? parentFieldDef.getKeyColumn() : childFieldDef.getColumnName()));
				SelectBuilder.INNER_JOIN(String.format(JOIN_ON_FORMAT, parentEntityDef.getProductTableName(), joinTableAlias,
						"ID", joinTableAlias + "_", "ID"));
			}
			// The parent just joined becomes the child of the next step.
			childTableAlias = joinTableAlias;
			childEntityDef = parentEntityDef;
		}
		// join the main entity's custom table
		if (reversePath.size() > 0 && StringUtils.isNotEmpty(mainEntityDef.getCustomTableName())) {
			SelectBuilder.INNER_JOIN(String.format(JOIN_ON_FORMAT, mainEntityDef.getCustomTableName(), MAIN_CUSTOM_TABLE_ALIAS,
					"ID", MAIN_PRODUCT_TABLE_ALIAS, "ID"));
		}
	}

	/**
	 * Unlike the base method, this also merges the main restrictions, so a WHERE is emitted when
	 * either list exists.
	 */
	@Override
	protected void appendCriterion() throws DataException {
		List<NonTerminatingNode> nodes = new ArrayList<NonTerminatingNode>();
		List<Restriction> restrictions = getRestrictions();
		if (restrictions == null && mainRestrictions == null) {
			return;
		}
		if (restrictions != null) {
			for (Restriction res : restrictions) {
				nodes.add(res.getExpression());
			}
		}
		if (mainRestrictions != null) {
			for (Restriction res : mainRestrictions) {
				nodes.add(res.getExpression());
			}
		}
		NonTerminatingNode node = Restriction.PCR.merge(nodes, 1);

		if (null == node) {
			SelectBuilder.WHERE("1 = 1");
		} else {
			node.setFormatter(SearchCriterionFormatter.getFormatter(DaoFactory.getInstance().getDbType()));
			SelectBuilder.WHERE(node.toString());
		}

	}

	/**
	 * The last step's parent is the main entity and always gets m0_, which main restrictions refer
	 * to; every other step gets j<index>_, for example j0_.
	 */
	private String getJoinTableAlias(EntityDefinition entityDef, int index) {
		// use main product table alias for last one
		if (index + 1 == reversePath.size()) {
			return MAIN_PRODUCT_TABLE_ALIAS;
		}
		return JOIN_TABLE_ALIAS_PREFIX + index + JOIN_TABLE_ALIAS_SUFFIX;
	}
	
	private String getM2mTableAlias(int index) {
		return M2M_JOIN_TABLE_ALIAS_PREFIX + index + JOIN_TABLE_ALIAS_SUFFIX;
	}

	/**
	 * Operands are rewritten against the main entity and no clone is kept, so
	 * containsPropertyRestriction does not see these restrictions.
	 */
	public void addMainRestriction(Restriction re) throws DataException {
		if (mainRestrictions == null) {
			mainRestrictions = new ArrayList<>();
		}
		if (re != null) {
			processMainNode(re.getExpression());
			mainRestrictions.add(re);
		}
	}

	/**
	 * Uses the same one-pass marking as the base processNode, but resolves operands through
	 * getMainColumn.
	 */
	private void processMainNode(NonTerminatingNode node) throws DataException {
		for (Expression e : SearchCriterionProcessor.getExpressionList(node)) {
			if (e.getSqlType() == 0 && e.getType() != 101) {
				processMainExpression(e);
				e.setSqlType(1);
			}
		}
	}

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
	 * Accepts only a plain field id or field.id; anything with more dots or another suffix throws.
	 * For vendor.id only vendor is used, which gives the link column itself, for example
	 * m0_.VENDOR_ID. A custom field status gives m1_.<its column>.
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
				FieldDefinition fieldDef = mainEntityDef.getFieldDefinition(lookupKey);
				columnType = getSqlColumnType(fieldDef.getFieldType());
				columnName = (fieldDef.isProductField() ? MAIN_PRODUCT_TABLE_ALIAS : MAIN_CUSTOM_TABLE_ALIAS) + "."
						+ fieldDef.getColumnName();
			} catch (Exception e) {
				logger.info("Exception is ignored when getting the man column: " + propertyName + ", msg=" + e.getMessage(), e);
			}
		}
		if (StringUtils.isEmpty(columnName)) {
			throw new DataException("020001", "Invalid property name : " + propertyName);
		}
		return new Object[] { columnName, columnType };

	}

}
