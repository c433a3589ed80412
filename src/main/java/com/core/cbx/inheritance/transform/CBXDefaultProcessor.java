package com.core.cbx.inheritance.transform;

import com.core.cbx.common.convert.BigDecimalConverter;
import com.core.cbx.common.convert.BooleanConverter;
import com.core.cbx.common.convert.StringConverter;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.el.CoreEL;
import com.core.cbx.el.ExpressionContext;
import com.core.cbx.el.exception.ExpressionException;
import com.core.cbx.inheritance.InheritanceHelper;
import com.core.cbx.inheritance.entity.DataMappingRule;
import com.core.cbx.inheritance.entity.FieldMappingRule;
import com.core.cbx.inheritance.entity.SectionMappingRule;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.condition.Condition;
import com.core.cbx.security.user.CntUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The built-in main processor. It applies a {@link DataMappingRule}, given as the rule content,
 * by walking its section tree from the root section: field rules set destination fields and
 * section rules map source sections (a child entity or collection, or the source entity itself
 * for "$Root") into destination sections according to their strategy.
 */
public class CBXDefaultProcessor extends AbstractDMRProcessor
{

	/**
	 * The field mapping types of single value fields, with the Java type their values have.
	 */
	public enum NormalFieldType
	{
		/**
		 * Each type string is lower case and matched ignoring case. BLOB values are never
		 * converted; toFieldType returns them unchanged.
		 */
		STRING("string", String.class), NUMBER("number", Number.class), DATE("date", DateTime.class), BOOLEAN(
				"boolean", Boolean.class), BLOB("blob", byte[].class);

		private final String type;
		private final Class<?> valueClass;

		private NormalFieldType(String type, Class<?> valueClass)
		{
			this.type = type;
			this.valueClass = valueClass;
		}

		public String getType()
		{
			return type;
		}

		/**
		 * @return the constant whose type equals the given one ignoring case, or null for entity,
		 *         collection and unknown types
		 */
		public static NormalFieldType fromType(String type)
		{
			for (NormalFieldType fieldType : values())
			{
				// equalsIgnoreCase(null) is false, so a null type gives null.
				if (fieldType.type.equalsIgnoreCase(type))
				{
					return fieldType;
				}
			}
			return null;
		}

		/**
		 * @return whether the value already has the Java type of this field type
		 */
		public boolean isInstance(Object value)
		{
			// False for null. NUMBER accepts any Number, so a Double read from Excel stays a
			// Double and is not made a BigDecimal.
			return valueClass.isInstance(value);
		}
	}

	private static final String SECTION_TYPE_COLLECTION = "collection";

	private DataMappingRule rule;

	/**
	 * May stay null. Conditions then get a null user, and formulas run without one.
	 */
	private CntUser user;

	private final CNTLogger logger = LogFactory.getLogger(CBXDefaultProcessor.class);

	@Override
	public DynamicEntity processTransform(DynamicEntity seo, DynamicEntity deo) throws Exception
	{
		if (rule == null || rule.getRootSectionMappingRule() == null)
		{
			// Also reached when setRuleContent received anything other than a DataMappingRule.
			logger.error("01500007", "No data mapping rule specified");
			return deo;
		}
		SectionMappingRule rootRule = rule.getRootSectionMappingRule();
		// A source that fails the root condition leaves the destination unchanged.
		if (!isMatched(rootRule, seo))
		{
			logger.debug("Source entity does not match the root mapping condition.");
			return deo;
		}
		// At the root there is no source or destination parent, and the destination is also the
		// main entity.
		mapEntity(rootRule, seo, null, deo, null, deo);
		// The destination is changed in place and returned, so every source of the container
		// builds on the same entity.
		return deo;
	}

	/**
	 * Only a {@link DataMappingRule} is accepted; any other content is ignored.
	 */
	@Override
	public void setRuleContent(Object content)
	{
		if (content instanceof DataMappingRule)
		{
			this.rule = (DataMappingRule) content;
		}
	}

	@Override
	public void setUser(CntUser user)
	{
		this.user = user;
	}

	/**
	 * Applies the field rules of a section to one source and one destination entity, then its sub
	 * section rules.
	 */
	private void mapEntity(SectionMappingRule smr, DynamicEntity srcEnt, DynamicEntity srcParent,
			DynamicEntity dstEnt, DynamicEntity dstParent, DynamicEntity dstMain) throws DataException
	{
		if (smr.getFieldMappingRules() != null)
		{
			for (FieldMappingRule fmr : smr.getFieldMappingRules())
			{
				try
				{
					// Only DataException is caught here. A runtime exception from one field ends
					// the whole transform.
					mapField(fmr, srcEnt, srcParent, dstEnt, dstParent);
				} catch (DataException e)
				{
					// One field that cannot be mapped does not stop the other fields.
					logger.warn(e.getId(), "Cannot map field " + fmr.getDestinationFieldId(), e);
				}
			}
		}
		mapSubSections(smr, srcEnt, dstEnt, dstMain);
	}

	private void mapSubSections(SectionMappingRule smr, DynamicEntity srcEnt, DynamicEntity dstEnt,
			DynamicEntity dstMain) throws DataException
	{
		if (smr.getSectionMappingRules() == null)
		{
			return;
		}
		for (SectionMappingRule subRule : smr.getSectionMappingRules())
		{
			// Sub sections run in rule order, so a later one can overwrite fields set by an
			// earlier one.
			mapSection(subRule, srcEnt, dstEnt, dstMain);
		}
	}

	/**
	 * Maps one source section of srcEnt into the destination section of dstEnt. Only source
	 * entities matching the section condition take part; without any the destination section is
	 * left as it is.
	 */
	private void mapSection(SectionMappingRule smr, DynamicEntity srcEnt, DynamicEntity dstEnt,
			DynamicEntity dstMain) throws DataException
	{
		List<DynamicEntity> srcItems = new ArrayList<DynamicEntity>();
		for (DynamicEntity item : getSourceItems(smr, srcEnt))
		{
			// The condition is tested for each source entity, not once for the whole section.
			if (isMatched(smr, item))
			{
				srcItems.add(item);
			}
		}
		if (srcItems.isEmpty())
		{
			return;
		}

		String strategy = smr.getStrategy();
		// A "$Root" destination means the fields go into dstEnt itself, e.g. when the items of a
		// source section are aggregated into the destination header.
		if (isRoot(smr.getDestinationSectionId()))
		{
			if (SectionMappingRule.STRATEGY_AGGREGATION.equals(strategy))
			{
				aggregate(smr, srcItems, srcEnt, dstEnt, dstMain);
			}
			else
			{
				for (DynamicEntity item : srcItems)
				{
					// Every item writes into the same dstEnt, so the last matching item wins for
					// each field. DstParent rules give null here.
					mapEntity(smr, item, srcEnt, dstEnt, null, dstMain);
				}
			}
			return;
		}

		String dstSectionName = smr.getDestinationSectionName();
		// Any other value, null included, means a single entity section.
		boolean isCollection = SECTION_TYPE_COLLECTION.equalsIgnoreCase(smr.getDesSectionType());

		if (SectionMappingRule.STRATEGY_REFERENCE.equals(strategy))
		{
			// The destination points to the source entities themselves.
			if (isCollection)
			{
				addToCollection(dstEnt, dstSectionName, srcItems);
			}
			else
			{
				// A single entity section takes only the first matching source. The rest are
				// ignored.
				dstEnt.putValue(dstSectionName, srcItems.get(0));
			}
			return;
		}

		if (SectionMappingRule.STRATEGY_COPY.equals(strategy))
		{
			// Copies are registered with the container like other new entities.
			List<DynamicEntity> copies = new ArrayList<DynamicEntity>();
			for (DynamicEntity item : srcItems)
			{
				// The container must be set before this call.
				copies.add(InheritanceHelper.copyEntity(getContainer(), item));
			}
			if (isCollection)
			{
				addToCollection(dstEnt, dstSectionName, copies);
			}
			else
			{
				dstEnt.putValue(dstSectionName, copies.get(0));
			}
			return;
		}

		// Checked only after reference and copy, because only the strategies that create entities
		// need the definition.
		if (smr.getDestinationEntityDef() == null)
		{
			logger.warn("01500003", "No destination entity definition for section: " + smr.getDestinationSectionId());
			return;
		}

		if (SectionMappingRule.STRATEGY_AGGREGATION.equals(strategy))
		{
			// All matching source entities are aggregated into one destination entity.
			DynamicEntity target = getSectionTarget(smr, dstEnt, dstMain, isCollection);
			// For a single entity section the existing entity is reused, so its unaggregated
			// fields stay.
			aggregate(smr, srcItems, srcEnt, target, dstMain);
			putSectionTarget(dstEnt, dstSectionName, target, isCollection);
			return;
		}

		// Multiple, also the default: one destination entity per source entity. A single entity
		// section has room for one, so later sources overwrite the fields set by earlier ones.
		List<DynamicEntity> targets = new ArrayList<DynamicEntity>();
		for (DynamicEntity item : srcItems)
		{
			// For a single entity section, calls after the first return the entity put at the
			// previous step.
			DynamicEntity target = getSectionTarget(smr, dstEnt, dstMain, isCollection);
			mapEntity(smr, item, srcEnt, target, dstEnt, dstMain);
			if (isCollection)
			{
				targets.add(target);
			}
			else
			{
				dstEnt.putValue(dstSectionName, target);
			}
		}
		if (isCollection)
		{
			// New rows are appended only after all of them are mapped, including their sub
			// sections.
			addToCollection(dstEnt, dstSectionName, targets);
		}
	}

	/**
	 * Sets each field of the section from all source items at once, through the aggregator of the
	 * field rule ("first" when none is given); sub sections are then mapped for each item.
	 */
	private void aggregate(SectionMappingRule smr, List<DynamicEntity> srcItems, DynamicEntity srcParent,
			DynamicEntity target, DynamicEntity dstMain) throws DataException
	{
		if (smr.getFieldMappingRules() != null)
		{
			for (FieldMappingRule fmr : smr.getFieldMappingRules())
			{
				try
				{
					// A new aggregator per field, so no values carry over from one field to the
					// next.
					Aggregator aggregator = AggregationHelper.getAggregator(fmr.getAggregationType());
					for (DynamicEntity item : srcItems)
					{
						// No destination parent is given, so DstParent rules add null, which the
						// aggregators skip.
						aggregator.addValue(getFieldValue(fmr, item, srcParent, null));
					}
					// Conversion follows aggregation. For example, a count of 3 for a string field
					// becomes "3".
					target.putValue(fmr.getDestinationFieldName(),
							toFieldType(aggregator.getResult(), fmr.getDestinationFieldType()));
				} catch (DataException e)
				{
					logger.warn(e.getId(), "Cannot aggregate field " + fmr.getDestinationFieldId(), e);
				}
			}
		}
		for (DynamicEntity item : srcItems)
		{
			mapSubSections(smr, item, target, dstMain);
		}
	}

	/**
	 * Sets one destination field from its rule. A "Default" rule copies the source value only when
	 * it already has the destination type.
	 */
	private void mapField(FieldMappingRule fmr, DynamicEntity srcEnt, DynamicEntity srcParent,
			DynamicEntity dstEnt, DynamicEntity dstParent) throws DataException
	{
		Object value = getFieldValue(fmr, srcEnt, srcParent, dstParent);
		if (FieldMappingRule.TYPE_DEFAULT.equals(fmr.getType()))
		{
			NormalFieldType fieldType = NormalFieldType.fromType(fmr.getDestinationFieldType());
			// Default rules leave the existing value when the source is null or of another type.
			// For entity and collection fields, any non-null value is copied.
			if (value == null || (fieldType != null && !fieldType.isInstance(value)))
			{
				return;
			}
		}
		// For other rule types, a null value clears the destination field.
		dstEnt.putValue(fmr.getDestinationFieldName(), toFieldType(value, fmr.getDestinationFieldType()));
	}

	/**
	 * Reads the value of one field rule. An empty rule type is taken as "Field".
	 */
	private Object getFieldValue(FieldMappingRule fmr, DynamicEntity srcEnt, DynamicEntity srcParent,
			DynamicEntity dstParent) throws DataException
	{
		String type = StringUtils.defaultIfEmpty(fmr.getType(), FieldMappingRule.TYPE_FIELD);
		if (FieldMappingRule.TYPE_CONSTANT.equals(type))
		{
			return fmr.getMappedValue();
		}
		else if (FieldMappingRule.TYPE_SRC_PARENT.equals(type))
		{
			return getParentValue(srcParent, fmr);
		}
		else if (FieldMappingRule.TYPE_DST_PARENT.equals(type))
		{
			return getParentValue(dstParent, fmr);
		}
		else if (FieldMappingRule.TYPE_FORMULA.equals(type))
		{
			return evaluate(fmr.getMappedValue(), srcEnt);
		}
		// Field and Default read the source field named by the rule; the last path part is the
		// field of the current source entity, e.g. "items.qty" reads "qty".
		String srcFieldId = StringUtils.defaultIfEmpty(fmr.getMappingFieldName(), fmr.getMappedValue());
		if (StringUtils.isEmpty(srcFieldId) || srcEnt == null)
		{
			return null;
		}
		if (srcFieldId.contains(FieldMappingRule.PATH_SEPARATOR))
		{
			// For example, "a.b.c" reads "c", because only the last part is a field of srcEnt.
			srcFieldId = StringUtils.substringAfterLast(srcFieldId, FieldMappingRule.PATH_SEPARATOR);
		}
		return srcEnt.get(srcFieldId);
	}

	/**
	 * A parent goes into an entity field as the entity itself and into a single value field as its
	 * id. At the root there is no parent, which gives null.
	 */
	private static Object getParentValue(DynamicEntity parent, FieldMappingRule fmr)
	{
		if (parent == null)
		{
			return null;
		}
		// The id then goes through toFieldType, so a string field gets the id as text.
		return NormalFieldType.fromType(fmr.getDestinationFieldType()) == null ? parent : parent.getId();
	}

	/**
	 * Evaluates a formula against the source entity, with the user available to the expression.
	 */
	private Object evaluate(String expression, DynamicEntity srcEnt) throws DataException
	{
		// The expression sees only the source entity, not its parents.
		ExpressionContext ctx = new ExpressionContext(srcEnt);
		if (user != null)
		{
			ctx.setUser(user.getUserEntity());
		}
		try
		{
			return CoreEL.evaluate(expression, ctx);
		} catch (ExpressionException e)
		{
			// Wrapped as DataException so mapEntity logs it and carries on with the other fields.
			throw new DataException("01500003", "Cannot evaluate formula: " + expression, e);
		}
	}

	/**
	 * Converts a value to the destination field type when it does not have that type yet, e.g. the
	 * constant text "12.5" for a number field. Entity, collection and unknown types are not
	 * converted.
	 */
	private Object toFieldType(Object value, String destinationFieldType) throws DataException
	{
		NormalFieldType fieldType = NormalFieldType.fromType(destinationFieldType);
		if (value == null || fieldType == null || fieldType.isInstance(value))
		{
			return value;
		}
		try
		{
			switch (fieldType)
			{
			case STRING:
				return new StringConverter().doConvert(value);
			case NUMBER:
				return new BigDecimalConverter().doConvert(value);
			case BOOLEAN:
				return new BooleanConverter().doConvert(value);
			case DATE:
				return new DateTime(value.toString());
			default:
				return value;
			}
		} catch (RuntimeException e)
		{
			// Only runtime exceptions from the converters are wrapped here. For example, "abc" for
			// a number field fails this way.
			throw new DataException("500005", "Cannot convert " + value + " to " + destinationFieldType, e);
		}
	}

	/**
	 * The source entities of a section: the source entity itself for "$Root", otherwise the
	 * entity or the entities (deleted ones left out) in the source section field.
	 */
	@SuppressWarnings("unchecked")
	private List<DynamicEntity> getSourceItems(SectionMappingRule smr, DynamicEntity srcEnt)
	{
		List<DynamicEntity> items = new ArrayList<DynamicEntity>();
		if (srcEnt == null)
		{
			// A null source gives no items, so the section is skipped.
			return items;
		}
		if (isRoot(smr.getSourceSectionId()))
		{
			items.add(srcEnt);
			return items;
		}
		// A null value or one of any other type gives no items.
		Object value = srcEnt.get(smr.getSourceSectionName());
		if (value instanceof DynamicEntity)
		{
			items.add((DynamicEntity) value);
		}
		else if (value instanceof Collection)
		{
			for (Object item : (Collection<Object>) value)
			{
				// Elements that are not entities are skipped without notice.
				if (item instanceof DynamicEntity && !((DynamicEntity) item).isDeletedEntity())
				{
					items.add((DynamicEntity) item);
				}
			}
		}
		return items;
	}

	/**
	 * A new entity for a collection section; for a single entity section the existing entity, or
	 * a new one when there is none.
	 */
	private DynamicEntity getSectionTarget(SectionMappingRule smr, DynamicEntity dstEnt, DynamicEntity dstMain,
			boolean isCollection) throws DataException
	{
		if (!isCollection)
		{
			Object existing = dstEnt.get(smr.getDestinationSectionName());
			if (existing instanceof DynamicEntity)
			{
				return (DynamicEntity) existing;
			}
		}
		// For a collection, every call makes a new entity, so call it once per destination row.
		return InheritanceHelper.createNewEntity(getContainer(), smr.getDestinationEntityDef().getEntityName(),
				dstEnt, dstMain, smr.getDestinationSectionName());
	}

	private void putSectionTarget(DynamicEntity dstEnt, String sectionName, DynamicEntity target,
			boolean isCollection) throws DataException
	{
		if (isCollection)
		{
			List<DynamicEntity> targets = new ArrayList<DynamicEntity>();
			targets.add(target);
			addToCollection(dstEnt, sectionName, targets);
		}
		else
		{
			dstEnt.putValue(sectionName, target);
		}
	}

	/**
	 * Appends the entities to the collection in the field, skipping those already in it, and puts
	 * a new list back so the change is recorded.
	 */
	private void addToCollection(DynamicEntity dstEnt, String sectionName, List<DynamicEntity> entities)
			throws DataException
	{
		List<DynamicEntity> collection = new ArrayList<DynamicEntity>();
		Collection<DynamicEntity> existing = dstEnt.getEntityCollection(sectionName);
		if (existing != null)
		{
			collection.addAll(existing);
		}
		for (DynamicEntity entity : entities)
		{
			if (!containsSame(collection, entity))
			{
				collection.add(entity);
			}
		}
		dstEnt.putValue(sectionName, collection);
	}

	/**
	 * Compares by identity, since entities with equal values are still different rows.
	 */
	private static boolean containsSame(List<DynamicEntity> collection, DynamicEntity entity)
	{
		for (DynamicEntity item : collection)
		{
			if (item == entity)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A section without condition matches every entity.
	 */
	private boolean isMatched(SectionMappingRule smr, DynamicEntity entity)
	{
		Condition condition = smr.getMappingCondition();
		if (condition == null)
		{
			return true;
		}
		// The user passed here may be null.
		return condition.isMatched(user, entity);
	}

	private static boolean isRoot(String sectionId)
	{
		return SectionMappingRule.SECTION_ID_ROOT.equals(sectionId);
	}
}
