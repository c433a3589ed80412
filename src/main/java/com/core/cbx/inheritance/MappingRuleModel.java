/*
 * Builds, flattens and rebuilds data mapping rules that say how the fields of one entity
 * definition feed another. createDataMappingRule walks both definitions from a "$Root" section. It
 * pairs fields with equal id and type into field rules and descends through lookups into
 * sub-section rules, then hands the tree to convertToDynamicEntity. That conversion flattens the
 * tree depth-first into one list of "FieldMappingRule" entities linked by parent section id.
 * convertToDataMappingRule reverses it by grouping those entities by parent id and rebuilding the
 * tree through convertToSectionMappingRule, with section ids doubling as entity ids.
 */
package com.core.cbx.inheritance;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.inheritance.entity.CustomizedProcessor;
import com.core.cbx.inheritance.entity.DataMappingRule;
import com.core.cbx.inheritance.entity.FieldMappingRule;
import com.core.cbx.inheritance.entity.SectionMappingRule;
import com.core.cbx.inheritance.transform.CBXDefaultProcessor;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.condition.Condition;
import com.core.cbx.security.condition.ConditionService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class provides the methods to
 * <ul>
 * <li>Populate a <b>DataMappingRule</b> based on source entity definition and destination entity definition</li>
 * <li>Convert a <b>DataMappingRule</b> to a DynamicEntity</li>
 * <li>Convert a DynamicEntity to a <b>DataMappingRule</b></li>
 * </ul>
 */
public final class MappingRuleModel
{
	/**
	 * Type prefixes that isNormalField treats as single-value fields; matching is case-insensitive
	 * on the start of the type, so "Timestamp" counts as well as "timestamp", and every other type
	 * becomes a sub-section.
	 */
	private static final String[] NORMALFIELDTYPE = { "id", "string", "number", "timestamp", "date", "blob", "clob", "boolean"};

	/**
	 * Prefixes that getFieldMappingType collapses to the "string" category; they are checked
	 * before every other group.
	 */
	private static final String[] STRING_TYPE = { "id", "string", "clob" };

	/**
	 * Prefixes that getFieldMappingType collapses to the "date" category.
	 */
	private static final String[] DATE_TYPE = { "timestamp", "date" };

	// Root section id, which describe it is the most top section.
	private static final String SECTION_ID_ROOT = "$Root";

	/**
	 * Hidden constructor
	 */
	private MappingRuleModel()
	{
	}

	/**
	 * Create an empty <tt>DataMappingRule</tt>. In this method, destination and source entity definitions will be used to
	 * recursively create the {@link SectionMappingRule} and {@link FieldMappingRule}.
	 * 
	 * @param sourceEntityName
	 *            source entity name
	 * @param sourceEntityVersion
	 *            source entity version
	 * @param destinationEntityName
	 *            destination entity name
	 * @param destinationEntityVersion
	 *            destination entity version
	 * @param cntUser
	 *            current user
	 * @throws DataException
	 *             Exception thrown
	 * @return reference to newly created <b>DataMappingRule</b>
	 */
	public static DynamicEntity createDataMappingRule(String sourceEntityName, int sourceEntityVersion,
			String destinationEntityName, int destinationEntityVersion, String cntUser)
			throws DataException
	{
		// Get EntityDefinition for source/destination entity.
		EntityDefinition sourceEntityDef = EntityDefManager.getEntityDefinition(sourceEntityName, sourceEntityVersion);
		// Both definitions are fetched at the exact versions given, while nested sections found
		// later use the latest definition of their lookup entity instead.
		EntityDefinition destinationEntityDef = EntityDefManager.getEntityDefinition(destinationEntityName,
				destinationEntityVersion);
		// Can not find EntityDefinitions for source or destination
		if (sourceEntityDef == null || destinationEntityDef == null)
		{
			throw new DataException("500001");
		}

		LogFactory.getLogger(MappingRuleModel.class).debug("Start to cteate a DataMappingRule between EntityDefinition (name: " + sourceEntityName
				+ " version : " + sourceEntityVersion + ")  and (name: " + destinationEntityName + " version : " + destinationEntityVersion + ")");
		DataMappingRule mappingRule = new DataMappingRule();
		// The mapping id later becomes the id of the returned entity and the dataMappingRuleId of
		// every flattened child entry.
		mappingRule.setMappingId(UUIDGenerator.getUUID());
		mappingRule.setSourceEntityName(sourceEntityName);
		mappingRule.setSourceEntityVersion(sourceEntityVersion);
		mappingRule.setDestinationEntityName(destinationEntityName);
		mappingRule.setDestinationEntityVersion(destinationEntityVersion);

		// root section rule
		SectionMappingRule sectionMappingRule = new SectionMappingRule();
		// Both sides of the top section use the "$Root" marker; convertToSectionMappingRule
		// recognises a child whose source id is "$Root" and reuses the parent's source definition
		// for it.
		sectionMappingRule.setSourceSectionId(SECTION_ID_ROOT);
		sectionMappingRule.setDestinationSectionId(SECTION_ID_ROOT);
		sectionMappingRule.setSourceEntityDef(sourceEntityDef);
		sectionMappingRule.setDestinationEntityDef(destinationEntityDef);

		// recursive create the Section Mapping Rule and Field Mapping Rule.
		recursSectionMappingRule(sectionMappingRule, sourceEntityDef, destinationEntityDef);
		// Only the rule tree and the source and destination names and versions are filled here;
		// name, description, status and effective date are left as the rule holds them.
		mappingRule.setRootSectionMappingRule(sectionMappingRule);

		// converting to a dynamic entity
		return MappingRuleModel.convertToDynamicEntity(mappingRule);
	}

	/**
	 * In this method, destination entity definition will be used to recursively create the {@link SectionMappingRule}.
	 * 
	 * @param sectionMappingRule
	 *            mapping rule which describe mapping relationship between one source section and one destination section.
	 * @param sourceEntityDef
	 *            source entity definition.
	 * @param destinationEntityDef
	 *            destination entity definition.
	 * @throws DataException
	 *             Exception thrown
	 */
	protected static void recursSectionMappingRule(SectionMappingRule sectionMappingRule, EntityDefinition sourceEntityDef,
			EntityDefinition destinationEntityDef) throws DataException
	{
		LogFactory.getLogger(MappingRuleModel.class).debug("Start to cteate a SectionMappingRule between EntityDefinition " + sourceEntityDef.getEntityName()
				+ " and " + destinationEntityDef.getEntityName());
		// A fresh id is given to each section rule before its fields are added, because the field
		// rules made below copy it as their parent section id.
		sectionMappingRule.setSectionMappingId(UUIDGenerator.getUUID());

		// Destination fields drive the walk: each is paired with the first source field having the
		// same field id and field type, and the inner loop breaks after that match. Destination
		// fields without such a counterpart get no rule, and unmatched source fields are ignored.
		// Example: destination "qty" of type "number" pairs with source "qty" of type "number" but
		// not with a source "qty" of type "string".
		for (FieldDefinition destinationField : destinationEntityDef.getFieldDefinitions())
		{
			for (FieldDefinition sourceField : sourceEntityDef.getFieldDefinitions())
			{
				// Only for the same field
				if (StringUtils.equals(destinationField.getFieldId(), sourceField.getFieldId())
						&& StringUtils.equals(destinationField.getFieldType(), sourceField.getFieldType()))
				{
					// Single-value types become a field rule mapping the source field id to the
					// destination field id; all other types, such as lookups to other entities,
					// become a nested section rule.
					if (isNormalField(destinationField.getFieldType()))
					{
						FieldMappingRule fieldMappingRule = new FieldMappingRule();
						fieldMappingRule.setDestinationFieldId(destinationField.getFieldId());
						// The mapping type is a coarse category, for example "clob" gives "string"
						// and "timestamp" gives "date"; a type with no category leaves it null and
						// is only logged.
						String fieldMappingType = getFieldMappingType(destinationField.getFieldType());
						if (StringUtils.isEmpty(fieldMappingType))
						{
							LogFactory.getLogger(MappingRuleModel.class).info(
									"Can't find the field mapping type '" + destinationField.getFieldType()
											+ "'. Reference id of this field : " + destinationField.getId());
						}
						fieldMappingRule.setDestinationFieldType(fieldMappingType);
						fieldMappingRule.setParentSectionMappingId(sectionMappingRule.getSectionMappingId());
						fieldMappingRule.setMappingFieldId(sourceField.getFieldId());
						sectionMappingRule.addFieldMappingRule(fieldMappingRule);
					}
					else
					{
						// Empty lookup settings are only logged; the definitions resolved from the
						// lookups just below decide whether the build stops.
						if (StringUtils.isEmpty(sourceField.getEntityLookupKey()) || StringUtils.isEmpty(sourceField.getEntityLookup()))
						{
							LogFactory.getLogger(MappingRuleModel.class).info("The section field :" + sourceField.getFieldId() + " lookup is null!");
						}

						if (StringUtils.isEmpty(destinationField.getEntityLookupKey()) || StringUtils.isEmpty(destinationField.getEntityLookup()))
						{
							LogFactory.getLogger(MappingRuleModel.class).info("The section field :" + destinationField.getFieldId() + " lookup is null!");
						}

						SectionMappingRule subSectionRule = new SectionMappingRule();
						// The child is attached to its parent before its definitions are checked,
						// so it is already part of the tree when the recursive call fills it.
						sectionMappingRule.addSectionMappingRule(subSectionRule);
						// Nested sections use the latest definition of each lookup entity, not a
						// fixed version.
						EntityDefinition sourceSectionEntDef = EntityDefManager.getLatestEntityDefinition(sourceField.getEntityLookup());
						EntityDefinition destinationSectionEntDef = EntityDefManager.getLatestEntityDefinition(destinationField.getEntityLookup());

						// Can not find EntityDefinitions for source or destination
						if (sourceSectionEntDef == null || destinationSectionEntDef == null)
						{
							throw new DataException("500001");
						}

						subSectionRule.setSourceEntityDef(sourceSectionEntDef);
						subSectionRule.setDestinationEntityDef(destinationSectionEntDef);
						// Nested section ids are the field ids that hold the section, unlike the
						// "$Root" id of the top section.
						subSectionRule.setSourceSectionId(sourceField.getFieldId());
						subSectionRule.setDestinationSectionId(destinationField.getFieldId());

						String fieldMappingType = getFieldMappingType(destinationField.getFieldType());
						if (StringUtils.isEmpty(fieldMappingType))
						{
							LogFactory.getLogger(MappingRuleModel.class).info(
									"Can't find the field mapping type '" + destinationField.getFieldType()
											+ "'. Reference id of this field : " + destinationField.getId());
						}

						subSectionRule.setDesSectionType(getFieldMappingType(destinationField.getFieldType()));
						// Recursion descends into the looked-up definitions, so depth follows the
						// chain of section fields; each level gets its own id at the start of this
						// method.
						recursSectionMappingRule(subSectionRule, sourceSectionEntDef, destinationSectionEntDef);
					}
					break;
				}
			}
		}
	}

	/**
	 * Judge whether a field type is a normal field. Normal field means the field type only contains one value, not a map,
	 * collection or section.
	 * 
	 * @param fieldType
	 *            field type of field in EntityDefinition.
	 * @return <code>true</code> if the fieldType starts with one of the normal field types.
	 */
	protected static boolean isNormalField(String fieldType)
	{
		// Case-insensitive prefix test; a null fieldType matches no prefix and returns false, so
		// it is handled as a section.
		for (final String normalType : NORMALFIELDTYPE)
		{
			if (StringUtils.startsWithIgnoreCase(fieldType, normalType))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Convert DataMappingRule to DynamicEntity. In this method, each field mapping rule and section mapping rule will be related
	 * to the DataMappingRule and saved by a <tt>DynamicEntity</tt>
	 * 
	 * @param mappingRule
	 *            mapping rule which describe mapping relationship between source entity and destination entity
	 * @return a reference to <tt>DynamicEntity</tt>
	 * @throws DataException
	 *             Exception thrown
	 */
	public static DynamicEntity convertToDynamicEntity(DataMappingRule mappingRule) throws DataException
	{
		LogFactory.getLogger(MappingRuleModel.class).debug(
				"Start to convert DataMappingRule to DynamicEntity, DataMappingRule name : " + mappingRule.getMappingName());
		// The entity type name and the keys put below are the names convertToDataMappingRule reads
		// back, so the two methods have to change together.
		DynamicEntity mappingRuleEntity = DynamicEntityModel
				.createDynamicEntity("DataMappingRule");
		mappingRuleEntity.setId(mappingRule.getMappingId());
		mappingRuleEntity.put("dmrName", mappingRule.getMappingName());

		mappingRuleEntity.put("sourceEntityName", mappingRule.getSourceEntityName());
		mappingRuleEntity.put("sourceEntityVersion", mappingRule.getSourceEntityVersion());

		mappingRuleEntity.put("destinationEntityName", mappingRule.getDestinationEntityName());
		mappingRuleEntity.put("destinationEntityVersion", mappingRule.getDestinationEntityVersion());

		mappingRuleEntity.put("description", mappingRule.getDescription());
		mappingRuleEntity.put("status", mappingRule.getStatus());

		// The date is split into fields with a Calendar in the default time zone. MONTH is
		// zero-based, hence the +1, and milliseconds are scaled by 1,000,000 into nanoseconds.
		// Example: March 5, 10:20:30.250 becomes year, 3, 5, 10, 20, 30, 250000000.
		if (mappingRule.getEffectiveDate() != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(mappingRule.getEffectiveDate());
			mappingRuleEntity.put("effectiveDate", new DateTime(cal.get(Calendar.YEAR), (cal
					.get(Calendar.MONTH) + 1), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal
					.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND) * 1000000));
		}

		// Every section and field rule of the tree ends up in this one flat list, stored under
		// "fieldMappingRules".
		List<DynamicEntity> fmrList = new ArrayList<DynamicEntity>();
		SectionMappingRule rootSmr = mappingRule.getRootSectionMappingRule();
		appendSectionMappingRule(rootSmr, mappingRuleEntity, fmrList);

		mappingRuleEntity.put("fieldMappingRules", fmrList);

		return mappingRuleEntity;
	}

	/**
	 * Flatten a section mapping rule, its field mapping rules and its sub sections into <tt>FieldMappingRule</tt> entities.
	 */
	protected static void appendSectionMappingRule(SectionMappingRule rootSmr, DynamicEntity mappingRuleEntity, List<DynamicEntity> fmrList)
			throws DataException
	{
		LogFactory.getLogger(MappingRuleModel.class).debug(
				"Start to convert SectionMappingRule to DynamicEntity, SectionMappingRule id : " + rootSmr.getSectionMappingId());
		// The section itself is written as a "FieldMappingRule" entity with mappingType "Section"
		// and its section mapping id as entity id, so field entries and child sections can refer
		// to it by that id.
		DynamicEntity rootFmr = DynamicEntityModel.createDynamicEntity("FieldMappingRule");
		rootFmr.setId(rootSmr.getSectionMappingId());
		// createDataMappingRule sets no parent id on the top section, and the reverse conversion
		// finds the root as the "Section" entry whose parent id reads back as empty.
		rootFmr.put("parentSectionMappingRuleId", rootSmr.getParentSectionMappingId());
		rootFmr.put("dataMappingRuleId", mappingRuleEntity.getId());
		rootFmr.put("destinationFieldId", rootSmr.getDestinationSectionId());
		rootFmr.put("destinationFieldType", rootSmr.getDesSectionType());
		rootFmr.put("sourceFieldId", rootSmr.getSourceSectionId());
		rootFmr.put("mappingStrategy", rootSmr.getStrategy());
		rootFmr.put("mappingType", "Section");

		// The condition is embedded as a "Condition" entity holding id, name, domain and
		// expression; the reverse conversion uses only its id and reloads the condition.
		if (rootSmr.getMappingCondition() != null)
		{
			Condition con = rootSmr.getMappingCondition();
			DynamicEntity conEntity = DynamicEntityModel
					.createDynamicEntity("Condition");
			conEntity.setId(con.getId());
			conEntity.put("name", con.getName());
			conEntity.put("domainId", con.getDomainId());
			conEntity.put("expression", con.getExpression());
			rootFmr.put("sectionConditionId", conEntity);
		}

		// The section entry is added before its fields and sub-sections, giving a depth-first
		// pre-order list: section, its fields, then each child section followed by its own
		// entries.
		fmrList.add(rootFmr);

		if (CollectionUtils.isNotEmpty(rootSmr.getFieldMappingRules()))
		{
			for (FieldMappingRule fmr : rootSmr.getFieldMappingRules())
			{
				// Field entries get no id of their own here; they are linked to their section only
				// through parentSectionMappingRuleId.
				DynamicEntity entFmr = DynamicEntityModel.createDynamicEntity("FieldMappingRule");
				entFmr.put("parentSectionMappingRuleId", rootSmr.getSectionMappingId());
				entFmr.put("dataMappingRuleId", mappingRuleEntity.getId());
				entFmr.put("destinationFieldId", fmr.getDestinationFieldId());
				entFmr.put("destinationFieldType", fmr.getDestinationFieldType());
				entFmr.put("aggregationType", fmr.getAggregationType());
				entFmr.put("mappedValue", fmr.getMappedValue());
				entFmr.put("mappedValueType", fmr.getType());
				entFmr.put("sourceFieldId", fmr.getMappingFieldId());
				entFmr.put("mappingType", "Field");
				fmrList.add(entFmr);
			}
		}

		if (CollectionUtils.isNotEmpty(rootSmr.getSectionMappingRules()))
		{
			for (SectionMappingRule smr : rootSmr.getSectionMappingRules())
			{
				// The child's parent id is set before recursing because the recursive call writes
				// it into the child's entry as parentSectionMappingRuleId.
				smr.setParentSectionMappingId(rootSmr.getSectionMappingId());
				appendSectionMappingRule(smr, mappingRuleEntity, fmrList);
			}
		}
	}

	/**
	 * Convert DynamicEntity to DataMappingRule
	 * 
	 * @param mappingRuleEntity
	 *            a <tt>DataMappingRule</tt> data entity
	 * @return a <tt>DataMappingRule</tt>
	 * @throws DataException
	 *             Exception thrown
	 */
	public static DataMappingRule convertToDataMappingRule(DynamicEntity mappingRuleEntity) throws DataException
	{
		LogFactory.getLogger(MappingRuleModel.class).debug(
				"Start to convert DynamicEntity to DataMappingRule, DataMappingRule entity id : " + mappingRuleEntity.getId());
		DataMappingRule mappingRule = new DataMappingRule();
		mappingRule.setMappingId(mappingRuleEntity.getId());

		mappingRule.setMappingName(ObjectUtils.toString(mappingRuleEntity.get("dmrName")));
		mappingRule.setSourceEntityName(ObjectUtils.toString(mappingRuleEntity.get("sourceEntityName")));
		// A missing version or status turns into an empty string through ObjectUtils.toString, and
		// Integer.valueOf throws NumberFormatException for it.
		mappingRule.setSourceEntityVersion(Integer.valueOf(ObjectUtils.toString(mappingRuleEntity
				.get("sourceEntityVersion"))));
		mappingRule.setDestinationEntityName(ObjectUtils.toString(mappingRuleEntity
				.get("destinationEntityName")));
		mappingRule.setDestinationEntityVersion(Integer.valueOf(ObjectUtils.toString(mappingRuleEntity
				.get("destinationEntityVersion"))));
		mappingRule.setDescription(ObjectUtils.toString(mappingRuleEntity.get("description")));
		mappingRule.setStatus(Integer.valueOf(ObjectUtils.toString(mappingRuleEntity.get("status"))));

		if (mappingRuleEntity.get("effectiveDate") != null)
		{
			// Milliseconds are taken in the default time zone, matching the Calendar split done by
			// convertToDynamicEntity.
			mappingRule.setEffectiveDate(new Date(((DateTime) mappingRuleEntity.get("effectiveDate"))
					.getMilliseconds(TimeZone.getDefault())));
		}

		// Both maps key child entries by their parent section id, one for field entries and one
		// for sub-section entries, so each section can later fetch its children in list order.
		Map<String, List<DynamicEntity>> smrEntListMap = new HashMap<String, List<DynamicEntity>>();
		Map<String, List<DynamicEntity>> fmrEntListMap = new HashMap<String, List<DynamicEntity>>();
		DynamicEntity rootSmrEnt = null;

		if (mappingRuleEntity.get("fieldMappingRules") == null)
		{
			LogFactory.getLogger(MappingRuleModel.class).info(
					"The DataMappingRule(" + mappingRuleEntity.getId() + ") hasn't fieldMappingRules");
		}

		// Each entry is sorted: a "Section" entry with an empty parent id is the root, and a later
		// such entry replaces an earlier one. Other "Field" and "Section" entries are grouped by
		// parent, and entries of any other mapping type are dropped.
		for (DynamicEntity tmp : (Collection<DynamicEntity>) mappingRuleEntity.get("fieldMappingRules"))
		{
			String parentSmrId = ObjectUtils.toString(tmp.get("parentSectionMappingRuleId"));
			String mappingType = (String) tmp.get("mappingType");

			if (StringUtils.isEmpty(parentSmrId) && "Section".equals(mappingType))
			{
				rootSmrEnt = tmp;
				continue;
			}

			if ("Field".equals(tmp.get("mappingType")))
			{
				if (fmrEntListMap.containsKey(parentSmrId))
				{
					fmrEntListMap.get(parentSmrId).add(tmp);
				}
				else
				{
					List<DynamicEntity> tmpList = new ArrayList<DynamicEntity>();
					tmpList.add(tmp);
					fmrEntListMap.put(parentSmrId, tmpList);
				}
			}
			else if ("Section".equals(tmp.get("mappingType")))
			{
				if (smrEntListMap.containsKey(parentSmrId))
				{
					smrEntListMap.get(parentSmrId).add(tmp);
				}
				else
				{
					List<DynamicEntity> tmpList = new ArrayList<DynamicEntity>();
					tmpList.add(tmp);
					smrEntListMap.put(parentSmrId, tmpList);
				}
			}
		}

		SectionMappingRule rootSmr = new SectionMappingRule();
		// The root section uses the exact versions stored on the rule; nested sections get the
		// latest definitions during conversion.
		rootSmr.setSourceEntityDef(EntityDefManager.getEntityDefinition(mappingRule.getSourceEntityName(), mappingRule.getSourceEntityVersion()));
		rootSmr.setDestinationEntityDef(EntityDefManager.getEntityDefinition(mappingRule.getDestinationEntityName(), mappingRule
				.getDestinationEntityVersion()));
		// Rebuilding starts at the root entry and pulls each section's children out of the two
		// maps by that section's id.
		convertToSectionMappingRule(rootSmrEnt, smrEntListMap, fmrEntListMap, rootSmr);
		mappingRule.setRootSectionMappingRule(rootSmr);

		// Customized Processor
		Collection<DynamicEntity> processors = (Collection<DynamicEntity>) mappingRuleEntity
				.get("processors");
		if (processors != null)
		{
			// Each processor entry becomes a CustomizedProcessor from its processorImpl,
			// templateId and processorType values; a missing processors value leaves the rule
			// without processors.
			for (DynamicEntity p : processors)
			{
				CustomizedProcessor cp = new CustomizedProcessor();
				cp.setImplementationClass((String) p.get("processorImpl"));
				cp.setTemplateId((String) p.get("templateId"));
				cp.setType((String) p.get("processorType"));

				mappingRule.addProcessor(cp);
			}
		}

		return mappingRule;
	}

	/**
	 * Rebuild a section mapping rule and its sub rules from the flattened entities grouped by parent section id.
	 */
	protected static void convertToSectionMappingRule(DynamicEntity smrEnt, Map<String, List<DynamicEntity>> smrEntListMap,
			Map<String, List<DynamicEntity>> fmrEntListMap, SectionMappingRule tagetSmr) throws DataException
	{
		// tagetSmr arrives with its entity definitions already set by the caller; this method
		// fills in everything else and recurses into the children.
		CNTLogger logger = LogFactory.getLogger(MappingRuleModel.class);
		logger.debug("Start to convert DynamicEntity to SectionMappingRule, SectionMappingRule entity id : " + smrEnt.getId());
		// create field mapping rules for this section
		List<FieldMappingRule> fmrList = new ArrayList<FieldMappingRule>();

		// create sub section mapping rules for this section
		List<SectionMappingRule> smrList = new ArrayList<SectionMappingRule>();

		// Children are found by this entity's id, which was the section mapping id when flattened;
		// a section with no entries in a map gets an empty list.
		if (CollectionUtils.isNotEmpty(fmrEntListMap.get(smrEnt.getId())))
		{
			for (DynamicEntity fmrEnt : fmrEntListMap.get(smrEnt.getId()))
			{
				FieldMappingRule newFmr = new FieldMappingRule();
				newFmr.setMappingFieldId(ObjectUtils.toString(fmrEnt.get("sourceFieldId")));
				newFmr.setDestinationFieldId(ObjectUtils.toString(fmrEnt.get("destinationFieldId")));
				newFmr.setDestinationFieldType(ObjectUtils.toString(fmrEnt.get("destinationFieldType")));
				newFmr.setMappedValue(ObjectUtils.toString(fmrEnt.get("mappedValue")));
				newFmr.setAggregationType(ObjectUtils.toString(fmrEnt.get("aggregationType")));
				newFmr.setType(ObjectUtils.toString(fmrEnt.get("mappedValueType")));
				fmrList.add(newFmr);
			}
		}

		if (CollectionUtils.isNotEmpty(smrEntListMap.get(smrEnt.getId())))
		{
			for (DynamicEntity tmpSmrEnt : smrEntListMap.get(smrEnt.getId()))
			{
				SectionMappingRule newSmr = new SectionMappingRule();
				// Only the last dot-separated part of a destination id is looked up in the
				// parent's destination definition, for example "order.lines" is looked up as
				// "lines".
				String destSectionId = (String) tmpSmrEnt.get("destinationFieldId");
				if (destSectionId.contains("."))
				{
					destSectionId = destSectionId.substring(destSectionId.lastIndexOf(".") + 1);
				}

				FieldDefinition fd = tagetSmr.getDestinationEntityDef().getFieldDefinition(destSectionId);
				EntityDefinition sourceEntityDef = null;
				FieldDefinition sourceFieldDef = null;

				// get source entity definition based on the source field id.
				if (SECTION_ID_ROOT.equals(tmpSmrEnt.get("sourceFieldId")))
				{
					sourceEntityDef = tagetSmr.getSourceEntityDef();
				}
				else
				{
					String sourceSectionId = (String) tmpSmrEnt.get("sourceFieldId");
					if (sourceSectionId.contains("."))
					{
						sourceSectionId = sourceSectionId.substring(sourceSectionId.lastIndexOf(".") + 1);
					}

					sourceFieldDef = tagetSmr.getSourceEntityDef().getFieldDefinition(sourceSectionId);
				}

				// A child whose destination field or lookup definition cannot be found is skipped
				// with a warning, and since children are reached only through their parent, its
				// whole subtree is dropped too.
				if (fd == null)
				{
					logger.warn("Definition Error",
							"Cannot find entity definition for field: "
									+ tmpSmrEnt.get("destinationFieldId") + ". Will skip this field and its sub mapping rule.");
					continue;
				}
				else
				{
					// A destination field without an entity lookup leaves the child's destination
					// definition unset.
					if (fd != null && fd.getEntityLookup() != null)
					{
						EntityDefinition ed = EntityDefManager.getLatestEntityDefinition(fd.getEntityLookup());
						if (ed == null)
						{
							logger.warn("Definition Error",
									"Cannot find entity definition for field: "
											+ tmpSmrEnt.get("destinationFieldId")
											+ ". Will skip this field and its sub mapping rule.");
							continue;
						}
						else
						{
							newSmr.setDestinationEntityDef(ed);
						}
					}
				}

				// set the source entity definition into sub section mapping rule.
				if (sourceEntityDef != null)
				{
					newSmr.setSourceEntityDef(sourceEntityDef);
				}
				else if (sourceFieldDef != null && sourceFieldDef.getEntityLookup() != null)
				{
					newSmr.setSourceEntityDef(EntityDefManager.getLatestEntityDefinition(sourceFieldDef.getEntityLookup()));
				}
				else
				{
					logger.info("Definition Error" + tmpSmrEnt.get("sourceFieldId"));
				}

				// The child is filled recursively before it is added, and its parent id is the
				// current entity id.
				convertToSectionMappingRule(tmpSmrEnt, smrEntListMap, fmrEntListMap, newSmr);
				newSmr.setParentSectionMappingId(smrEnt.getId());
				smrList.add(newSmr);
			}
		}

		// The section's own values are set after its children are built; its id is the entity id,
		// which keeps ids in step with the keys of the two maps.
		tagetSmr.setSectionMappingId(smrEnt.getId());
		tagetSmr.setFieldMappingRules(fmrList);
		tagetSmr.setSectionMappingRules(smrList);
		tagetSmr.setDesSectionType(ObjectUtils.toString(smrEnt.get("destinationFieldType")));
		tagetSmr.setDestinationSectionId(ObjectUtils.toString(smrEnt.get("destinationFieldId")));
		tagetSmr.setSourceSectionId(ObjectUtils.toString(smrEnt.get("sourceFieldId")));
		tagetSmr.setStrategy(ObjectUtils.toString(smrEnt.get("mappingStrategy")));

		// Only the id of the stored condition is used; the condition is reloaded through
		// ConditionService, and if none is found the section is left without a condition.
		DynamicEntity conditionEnt = (DynamicEntity) smrEnt.get("sectionConditionId");
		if (conditionEnt != null)
		{
			Condition secCondition = ConditionService.getInstance().loadConditionById(conditionEnt.getId());
			if (secCondition == null)
			{
				logger.info("Cannot load condition by id: " + conditionEnt.getId());
			}
			else
			{
				logger.debug("Setup mapping condition. " + conditionEnt.getId());
				tagetSmr.setMappingCondition(secCondition);
			}
		}
	}

	/**
	 * Get field mapping type based on field types in entity definition.
	 * 
	 * @param dbFieldType
	 *            field type defined in entity definition
	 * @return customize field type for data transform
	 */
	private static String getFieldMappingType(String dbFieldType)
	{
		// Checks run in a fixed order and the first match wins: string prefixes, date prefixes,
		// integer or decimal types as judged by EntityDefModel, then boolean, blob, entity and
		// collection. Any other type gives null. Example: "clob" returns "string", "timestamp"
		// returns "date".
		for (String type : STRING_TYPE)
		{
			if (StringUtils.startsWithIgnoreCase(dbFieldType, type))
			{
				return "string";
			}
		}

		for (String type : DATE_TYPE)
		{
			if (StringUtils.startsWithIgnoreCase(dbFieldType, type))
			{
				return "date";
			}
		}

		if (EntityDefModel.isIntegerFieldType(dbFieldType) || EntityDefModel.isDecimalFieldType(dbFieldType))
		{
			// The number category name comes from CBXDefaultProcessor.NormalFieldType.NUMBER,
			// unlike the literal strings returned for the other categories.
			return CBXDefaultProcessor.NormalFieldType.NUMBER.getType();
		}
		else if (StringUtils.startsWithIgnoreCase(dbFieldType, "boolean"))
		{
			return "boolean";
		}
		else if (StringUtils.startsWithIgnoreCase(dbFieldType, "blob"))
		{
			return "blob";
		}
		else if (StringUtils.startsWithIgnoreCase(dbFieldType, "entity"))
		{
			// "entity" and "collection" are returned for section fields, which
			// recursSectionMappingRule stores as the sub-section type.
			return "entity";
		}
		else if (StringUtils.startsWithIgnoreCase(dbFieldType, "collection"))
		{
			return "collection";
		}

		return null;
	}
}
