/*
 * Builds one SQL SELECT for an entity from its definition. The constructor caches the definitions
 * of referenced entities and sorts link and lookup fields into maps. addRestriction collects
 * conditions and rewrites their property names into aliased column names as they arrive, and
 * addOrder collects sort orders. toSQL then assembles columns, joins, WHERE and ORDER BY through
 * MyBatis SelectBuilder. Product-table columns use alias t0_ and custom-table columns use t1_, and
 * a linked entity's tables use the same prefixes followed by the link field id. Because
 * restrictions are rewritten in place, a copy of each is kept with its original property names.
 */
package com.core.cbx.data.search;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.entity.Expression;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.data.search.entity.Operand;
import com.core.cbx.database.DaoFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.jdbc.SelectBuilder;

public class Criterion {
	public static final String PRODUCT_TABLE_ALIAS = "t0_";
	public static final String CUSTOM_TABLE_ALIAS = "t1_";
	private static final String POSTFIX_VALUE = "Value";

	protected final CNTLogger logger = LogFactory.getLogger(getClass());

	private final String entityName;
	/**
	 * Field ids to select; null or empty means every eligible field is selected.
	 */
	private List<String> selectFields;
	/**
	 * Field ids left out of the SELECT; for lookup fields these are matched against the link field
	 * id, not the lookup field id.
	 */
	private List<String> deniedFields;
	private List<Restriction> restrictions;
	/**
	 * Clones taken before operands are rewritten, so they still hold property names rather than
	 * column names.
	 */
	private List<Restriction> origRestrictions;
	private List<Order> orders;

	private final EntityDefinition entityDef;
	/**
	 * Entity-link fields by field id, in definition order; each one produces the left outer joins
	 * added in appendFromClause.
	 */
	private final Map<String, FieldDefinition> entityFields = new LinkedHashMap<>();
	/**
	 * Lookup fields by field id; each is selected from the tables joined for the link field named
	 * by its entity lookup.
	 */
	private final Map<String, FieldDefinition> lookupFields = new LinkedHashMap<>();
	/**
	 * Latest definition of each referenced entity, keyed by entity name and loaded only once per
	 * name.
	 */
	private final Map<String, EntityDefinition> lookupEntityDefs = new LinkedHashMap<>();

	public Criterion(String entityName) throws DataException {
		this(EntityDefManager.getLatestEntityDefinition(entityName));
	}

	public Criterion(String entityName, int entityVersion) throws DataException {
		this(EntityDefManager.getEntityDefinition(entityName, entityVersion));
	}

	/**
	 * prepareDefinitions runs here, so the field maps are filled before any restriction is added
	 * or any SQL is built.
	 */
	public Criterion(EntityDefinition entityDef) throws DataException {
		this.entityDef = entityDef;
		if (this.entityDef == null) {
			throw new IllegalArgumentException("entityDef is null");
		}
		this.entityName = entityDef.getEntityName();

		prepareDefinitions();
	}

	/**
	 * Entity and entity-link fields load the referenced definition once per entity name, but only
	 * entity-link fields are recorded for joining. Lookup-type fields are recorded for selection.
	 */
	protected void prepareDefinitions() throws DataException {
		for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
			String fieldType = fieldDef.getFieldType();
			if (EntityDefModel.isEntityType(fieldType) || EntityDefModel.isEntityLinkFieldType(fieldType)) {
				if (lookupEntityDefs.get(fieldDef.getEntityLookup()) == null) {
					lookupEntityDefs.put(fieldDef.getEntityLookup(),
							EntityDefManager.getLatestEntityDefinition(fieldDef.getEntityLookup()));
				}
				if (EntityDefModel.isEntityLinkFieldType(fieldType)) {
					entityFields.put(fieldDef.getFieldId(), fieldDef);
				}
			} else if (EntityDefModel.isLookupFieldType(fieldType)) {
				lookupFields.put(fieldDef.getFieldId(), fieldDef);
			}
		}
	}

	/**
	 * The lists are created even when re is null, so getOrigRestrictions returns an empty list
	 * rather than null after any call. The clone must be taken before processNode, because
	 * processNode overwrites operand values with column names in place.
	 */
	public void addRestriction(Restriction re) throws DataException {
		if (restrictions == null) {
			restrictions = new ArrayList<>();
			origRestrictions = new ArrayList<>();
		}
		if (re != null) {
			origRestrictions.add(re.clone());
			processNode(re.getExpression());
			restrictions.add(re);
		}
	}

	/**
	 * A null order is dropped, and the order of calls becomes the ORDER BY order.
	 */
	public void addOrder(Order order) throws DataException {
		if (orders == null) {
			orders = new ArrayList<>();
		}
		if (order != null) {
			orders.add(order);
		}
	}

	/**
	 * Resolves a property path to {column expression, column type}. A plain product field status
	 * with column STATUS becomes t0_.STATUS. A dotted path such as vendor.name uses its last two
	 * parts: vendor is looked up in this entity, and its referenced definition supplies field
	 * name, giving t0_vendor.NAME or t1_vendor.NAME, which matches the aliases built in
	 * appendFromClause. A lookup-type field is redirected through its link field and lookup key in
	 * the same way.
	 */
	private Object[] getColumn(String propertyName) throws DataException {
		String columnName = null;
		int columnType = 0;
		if (StringUtils.isNotEmpty(propertyName)) {
			try {
				String[] property = StringUtils.split(propertyName, ".");
				String lookupKey = property[property.length - 1];
				boolean isLookup = false;
				String lookupName = null;
				FieldDefinition fieldDef = null;
				if (property.length > 1) {
					// current support 1 level only
					lookupName = property[property.length - 2];
					isLookup = true;
				} else {
					fieldDef = entityDef.getFieldDefinition(lookupKey);
					String fieldType = fieldDef.getFieldType();
					if (EntityDefModel.isLookupFieldType(fieldType)) {
						isLookup = true;
						lookupName = fieldDef.getEntityLookup();
						lookupKey = fieldDef.getEntityLookupKey();
					}
				}

				if (isLookup) {
					fieldDef = lookupEntityDefs.get(entityDef.getFieldDefinition(lookupName).getEntityLookup())
							.getFieldDefinition(lookupKey);
				}
				columnType = getSqlColumnType(fieldDef.getFieldType());
				String tableAlias = fieldDef.isProductField() ? PRODUCT_TABLE_ALIAS : CUSTOM_TABLE_ALIAS;
				columnName = (isLookup ? tableAlias + lookupName : tableAlias) + "." + fieldDef.getColumnName();
			} catch (Exception e) {
				logger.info("Exception is ignored when getting the column: " + propertyName + ", msg=" + e.getMessage(),
						e);
			}
		}
		if (StringUtils.isEmpty(columnName)) {
			throw new DataException("020001", "Invalid property name : " + propertyName);
		}
		return new Object[] { columnName, columnType };
	}

	/**
	 * Each append call adds to the statement that SelectBuilder keeps for the current thread. They
	 * must therefore run in this order between BEGIN and SQL, and no other SelectBuilder use may
	 * interleave on this thread.
	 */
	public String toSQL() throws DataException {
		SelectBuilder.BEGIN();

		// The entity name is emitted as a constant string column, so every row carries it.
		SelectBuilder.SELECT("'" + entityName + "' as \"entityName\"");
		appendHeaderFields();
		appendLookupFields();

		appendFromClause();

		appendCriterion();

		appendOrder();

		return SelectBuilder.SQL();
	}

	/**
	 * Skips fields missing from a non-empty selectFields, denied fields, collection, lookup and
	 * selection types, and fields whose id is longer than the database's maximum table-name
	 * length, because the id becomes the quoted column alias.
	 */
	private void appendHeaderFields() {
		for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
			if ((CollectionUtils.isNotEmpty(selectFields) && !selectFields.contains(fieldDef.getFieldId()))
					|| (deniedFields != null && deniedFields.contains(fieldDef.getFieldId()))
					|| EntityDefModel.isCollectionFieldType(fieldDef.getFieldType())
					|| EntityDefModel.isLookupFieldType(fieldDef.getFieldType())
					|| EntityDefModel.isSelectionFieldType(fieldDef.getFieldType())
					|| StringUtils.length(fieldDef.getFieldId()) > DaoFactory.getInstance().getMaxTableNameLength()) {
				continue;
			}

			SelectBuilder.SELECT((fieldDef.isProductField() ? PRODUCT_TABLE_ALIAS : CUSTOM_TABLE_ALIAS) + "."
					+ fieldDef.getColumnName() + " as \"" + fieldDef.getFieldId() + "\"");
		}
	}

	@SuppressWarnings("unused")
	private boolean isSelectionCachedField(String fieldId) {
		boolean result = false;
		if (StringUtils.endsWith(fieldId, POSTFIX_VALUE)) {
			String selectionId = StringUtils.substringBefore(fieldId, POSTFIX_VALUE);
			FieldDefinition selectionDef = entityDef.getFieldDefinition(selectionId);
			if (selectionDef != null && EntityDefModel.isSelectionFieldType(selectionDef.getFieldType())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Filtering uses the link field id from getEntityLookup, so selecting or denying a link field
	 * brings in or drops every lookup field read through it.
	 */
	private void appendLookupFields() {
		for (String lookupFieldId : lookupFields.keySet()) {
			FieldDefinition fieldDef = lookupFields.get(lookupFieldId);
			if ((CollectionUtils.isNotEmpty(selectFields) && !selectFields.contains(fieldDef.getEntityLookup()))
					|| (CollectionUtils.isNotEmpty(deniedFields) && deniedFields.contains(fieldDef.getEntityLookup()))) {
				continue;
			}

			EntityDefinition lookupEntityDef = lookupEntityDefs
					.get(entityFields.get(fieldDef.getEntityLookup()).getEntityLookup());

			FieldDefinition lookupFieldDef = lookupEntityDef.getFieldDefinition(fieldDef.getEntityLookupKey());
			SelectBuilder.SELECT((lookupFieldDef.isProductField() ? PRODUCT_TABLE_ALIAS : CUSTOM_TABLE_ALIAS)
					+ fieldDef.getEntityLookup() + "." + lookupFieldDef.getColumnName() + " as \""
					+ fieldDef.getFieldId() + "\"");
		}
	}

	/**
	 * Trace for product table P, custom table C and a link field vendor whose target has tables V
	 * and VC: FROM P t0_, INNER JOIN C t1_ on t0_.ID = t1_.ID, LEFT OUTER JOIN V t0_vendor on
	 * t0_vendor.ID = t0_.<vendor column>, LEFT OUTER JOIN VC t1_vendor on t1_vendor.ID =
	 * t0_vendor.ID. The outer joins keep rows whose link is empty.
	 */
	protected void appendFromClause() {
		SelectBuilder.FROM(entityDef.getProductTableName() + " " + PRODUCT_TABLE_ALIAS);

		if (StringUtils.isNotEmpty(entityDef.getCustomTableName())) {
			SelectBuilder.INNER_JOIN(entityDef.getCustomTableName() + " " + CUSTOM_TABLE_ALIAS + " on "
					+ PRODUCT_TABLE_ALIAS + ".ID = " + CUSTOM_TABLE_ALIAS + ".ID");
		}

		for (String entityFieldId : entityFields.keySet()) {
			FieldDefinition entityFieldDef = entityFields.get(entityFieldId);
			EntityDefinition lookupEntityDef = lookupEntityDefs.get(entityFieldDef.getEntityLookup());

			String alias = PRODUCT_TABLE_ALIAS + entityFieldId;
			SelectBuilder.LEFT_OUTER_JOIN(lookupEntityDef.getProductTableName() + " " + alias + " on " + alias
					+ ".ID = " + PRODUCT_TABLE_ALIAS + "." + entityFieldDef.getColumnName());

			String calias = CUSTOM_TABLE_ALIAS + entityFieldId;
			if (StringUtils.isNotEmpty(lookupEntityDef.getCustomTableName())) {
				SelectBuilder.LEFT_OUTER_JOIN(
						lookupEntityDef.getCustomTableName() + " " + calias + " on " + calias + ".ID = " + alias + ".ID");
			}
		}
	}

	/**
	 * When addRestriction was never called, no WHERE is emitted at all. When restrictions merge to
	 * nothing, the always-true 1 = 1 is used. The formatter is picked by database type before
	 * toString renders the tree.
	 */
	protected void appendCriterion() throws DataException {
		List<NonTerminatingNode> nodes = new ArrayList<NonTerminatingNode>();
		if (restrictions == null) {
			return;
		}
		for (Restriction res : restrictions) {
			if (null != res) {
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
	 * Only expressions with sql type 0 and a type other than 101 are rewritten, and each is marked
	 * 1 afterwards. This way an expression reached again is not resolved a second time from a
	 * column name that was already substituted.
	 */
	private void processNode(NonTerminatingNode node) throws DataException {
		for (Expression e : SearchCriterionProcessor.getExpressionList(node)) {
			if (e.getSqlType() == 0 && e.getType() != 101) {
				processExpression(e);
				e.setSqlType(1);
			}
		}
	}

	/**
	 * Operands of type 41 have their property replaced by the column expression; when the
	 * operand's nature is 1, the expression also takes the column's type.
	 */
	private void processExpression(Expression e) throws DataException {
		for (Operand op : e.getAllOperands()) {
			if (op.getType() == 41) {
				Object[] column = getColumn(op.getValue());
				op.setValue((String) column[0]);
				if (op.getNature() == 1) {
					e.setDataType((Integer) column[1]);
				}
			}
		}
	}

	/**
	 * Maps field types to the codes stored as expression data types: timestamp gives 4, date gives
	 * 3, integer, decimal and boolean give 1, and anything else gives 2. Timestamp is tested
	 * before date.
	 */
	protected int getSqlColumnType(String fieldType) {
		if (EntityDefModel.isTimestampFieldType(fieldType)) {
			return 4;
		} else if (EntityDefModel.isDateFieldType(fieldType)) {
			return 3;
		} else if (EntityDefModel.isIntegerFieldType(fieldType) || EntityDefModel.isDecimalFieldType(fieldType)
				|| EntityDefModel.isBooleanFieldType(fieldType)) {
			return 1;
		} else {
			return 2;
		}
	}

	/**
	 * Each property is resolved in the same way as a restriction operand, so an unknown property
	 * throws DataException. A null position of 1 adds NULLS FIRST, 2 adds NULLS LAST, and any
	 * other value leaves the database default.
	 */
	private void appendOrder() throws DataException {
		if (orders != null && orders.size() > 0) {
			for (Order o : orders) {
				StringBuffer sb = new StringBuffer();
				sb.append((String) getColumn(o.getPropertyName())[0]);
				sb.append(o.isAscending() ? " ASC" : " DESC");
				if (o.getNullPos() == 1) {
					sb.append(" NULLS FIRST");
				} else if (o.getNullPos() == 2) {
					sb.append(" NULLS LAST");
				}
				SelectBuilder.ORDER_BY(sb.toString());
			}
		}
	}

	public EntityDefinition getEntityDef() {
		return entityDef;
	}

	/**
	 * Returns the live list, whose operands already hold column names.
	 */
	protected List<Restriction> getRestrictions() {
		return restrictions;
	}

	public List<Restriction> getOrigRestrictions() {
		return origRestrictions;
	}

	public void setSelectFields(List<String> selectFields) {
		this.selectFields = selectFields;
	}

	public String getEntityName() {
		return entityName;
	}

	public List<String> getSelectFields() {
		return selectFields;
	}

	public List<String> getDeniedFields() {
		return deniedFields;
	}

	public void setDeniedFields(List<String> deniedFields) {
		this.deniedFields = deniedFields;
	}

	/**
	 * Searches the unrewritten clones, so propertyName is compared with names as the caller wrote
	 * them; only operands of type 41 are compared.
	 */
	public boolean containsPropertyRestriction(String propertyName) {
		if (CollectionUtils.isNotEmpty(origRestrictions)) {
			for (Restriction res : origRestrictions) {
				for (Expression e : SearchCriterionProcessor.getExpressionList(res.getExpression())) {
					for (Operand op : e.getAllOperands()) {
						if (op.getType() == 41 && StringUtils.equals(op.getValue(), propertyName)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

}
