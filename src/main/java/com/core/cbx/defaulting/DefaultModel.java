package com.core.cbx.defaulting;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.inheritance.DataInheritanceModel;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.condition.Condition;
import com.core.cbx.security.condition.ConditionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * 
 * this class provide services to set default values into the entity based on
 * default profile
 * 
 */
@SuppressWarnings("unchecked")
public final class DefaultModel {

	/**
	 * default type "fixed"
	 */
	public static final String DEFAULT_TYPE_FIXED = "fixed";

	/**
	 * default type "formula"
	 */
	public static final String DEFAULT_TYPE_FORMULA = "formula";

	/**
	 * default type "java"
	 */
	public static final String DEFAULT_TYPE_JAVA = "java";

	private static final String ACTION_ID_PREFIX = "$default.";

	private static final CNTLogger LOGGER = LogFactory
			.getLogger(DefaultModel.class);

	private DefaultModel() {

	}

	/**
	 * get default profile for the entity
	 * 
	 * @param domainId
	 * @param entityName
	 * @return
	 * @throws DataException
	 */
	public static DynamicEntity getDefaultProfile(String domainId,
			String entityName) throws DataException {

		// step 1: try to load the default profile from cache
		GenericCacheManager cacheManager = GenericCacheManager.getInstance();
		// Profiles are cached per domain and entity name; only found profiles are stored, so a
		// missing profile is queried from the database on every call.
		String cacheKey = cacheManager.generateCacheKey(domainId, entityName);
		DynamicEntity entity = (DynamicEntity) cacheManager.get(
				"defaultProfileCache", cacheKey);

		if (entity != null) {
			return entity;
		}

		// step 2: try to load default profile from db
		Criterion criterion = new Criterion("DefaultProfile");
		criterion.addRestriction(Restriction.eq("domainId", domainId));
		criterion.addRestriction(Restriction.eq("refEntityName", entityName));

		entity = DynamicEntityModel.findUniqueBy(criterion, true);

		// step 3: put default profile into cache, if not empty
		if (entity != null) {
			cacheManager.put("defaultProfileCache",
					cacheKey, entity);
		}

		return entity;
	}

	/**
	 * get the default profile and apply its field defaults and collection
	 * templates to the entity.
	 * 
	 * @param entity
	 * @param parentEntity
	 * @param mainEntity
	 * @param sectionId
	 * @throws DataException
	 */
	public static void applyDefault(DynamicEntity entity,
			DynamicEntity parentEntity, DynamicEntity mainEntity,
			String sectionId) throws DataException {
		if (entity == null) {
			return;
		}

		// for inline section, sectionId should be provided
		if (!EntityDefManager.isMainEntity(entity.getEntityName())
				&& StringUtils.isEmpty(sectionId)) {
			LOGGER.warn("applyDefault",
					"the entity is not main entity and sectionId is not provided");
			return;
		}

		String domainId = AuthenticationUtil.getUserWorkingDomainId();

		// The profile is looked up by the main entity's name, so child entities share their main
		// entity's profile and pick their rows by sectionId.
		DynamicEntity defaultProfile = getDefaultProfile(domainId,
				mainEntity.getEntityName());

		if (defaultProfile == null) {
			return;
		}

		applyDefaultFieldValues(defaultProfile, entity, parentEntity,
				mainEntity, sectionId);

		EntityDefinition entityDef = EntityDefManager.getEntityDefinition(
				entity.getEntityName(), entity.getEntityVersion());

		// apply collection field templates
		for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
			// Each collection field id is passed as the section id, so templates are chosen by
			// matching their sectionId to the field id.
			if (EntityDefModel.isCollectionFieldType(fieldDef.getFieldType())) {
				applyDefaultTemplates(defaultProfile, entity, parentEntity,
						mainEntity, fieldDef.getFieldId());
			}
		}
	}

	/**
	 * apply default fields
	 * 
	 * @param defaultProfile
	 * @param entity
	 * @param parentEntity
	 * @param mainEntity
	 * @param sectionId
	 * @throws DataException
	 */
	private static void applyDefaultFieldValues(DynamicEntity defaultProfile,
			DynamicEntity entity, DynamicEntity parentEntity,
			DynamicEntity mainEntity, String sectionId) throws DataException {

		// only one default configuration per group can match
		List<List<DynamicEntity>> defaultProfileFields = getSortedDefaultProfileFields(
				defaultProfile, sectionId);

		if (CollectionUtils.isEmpty(defaultProfileFields)) {
			return;
		}

		// Each inner list is one masterSeqNo group in seqNo order; at most one row per group is
		// applied, the first whose condition matches or has none.
		for (List<DynamicEntity> fields : defaultProfileFields) {
			for (DynamicEntity field : fields) {
				DynamicEntity condition = (DynamicEntity) field.get("condition");

				if (condition != null
						&& !isEntityMatchedCondition(entity, condition)) {
					continue;
				}

				Object defaultVal = null;

				String fieldId = field.getString("fieldId");

				DynamicEntity valueTypeEntity = field.getEntity("valueType");
				String valueType = null;
				if (valueTypeEntity != null) {
					valueType = valueTypeEntity.getString("code");
				}

				String defaultValue = field.getString("defaultValue");

				try {
					if (StringUtils.equals(valueType,
							DefaultModel.DEFAULT_TYPE_FIXED)) {
						defaultVal = DefaultValueHelper
								.getFixedDefaultValue(entity, parentEntity,
										mainEntity, fieldId, defaultValue);
					} else if (StringUtils.equals(valueType,
							DefaultModel.DEFAULT_TYPE_FORMULA)) {
						defaultVal = DefaultValueHelper
								.getFormulaDefaultValue(entity, parentEntity,
										mainEntity, fieldId, defaultValue);
					} else if (StringUtils.equals(valueType,
							DefaultModel.DEFAULT_TYPE_JAVA)) {
						defaultVal = DefaultValueHelper.getJavaAPIDefaultValue(
								entity, parentEntity, mainEntity, fieldId,
								defaultValue);
					}
				} catch (Throwable t) {
					LOGGER.error(
							"000001",
							"fail to set default value for fieldId. entityName: "
									+ entity.getEntityName() + " fieldId: "
									+ fieldId + "defaultValue: " + defaultValue,
							t);
				}

				// A null result leaves any existing value in place rather than clearing it.
				if (defaultVal != null) {
					entity.put(fieldId, defaultVal);
				}

				// stop at the first item in the group whose condition is
				// matched.
				break;
			}
		}
	}

	/**
	 * get sorted fields according to the sort number
	 * 
	 * @param defaultProfile
	 * @param sectionId
	 * @return
	 */
	private static List<List<DynamicEntity>> getSortedDefaultProfileFields(
			DynamicEntity defaultProfile, String sectionId) {
		List<DynamicEntity> fields = (List<DynamicEntity>) defaultProfile
				.getEntityCollection("fields");

		if (fields == null) {
			return null;
		}

		// simulate two-dimension array
		// (masterSeqNo, seqNo)
		Map<Long, Map<Long, DynamicEntity>> masterMap = new TreeMap<Long, Map<Long, DynamicEntity>>();

		// initialize the map
		for (DynamicEntity e : fields) {
			// Rows with equal masterSeqNo and seqNo overwrite each other, so only the last such
			// row in the list survives. A null seqNo or masterSeqNo would throw from the TreeMap.
			Long masterSeqNo = e.getLong("masterSeqNo");
			Long seqNo = e.getLong("seqNo");

			Map<Long, DynamicEntity> innerMap = masterMap.get(masterSeqNo);

			if (innerMap == null) {
				innerMap = new TreeMap<Long, DynamicEntity>();

				masterMap.put(masterSeqNo, innerMap);
			}

			// Rows from other sections still create an empty group here; a null and an empty
			// sectionId are treated as equal.
			if (StringUtils.equals(StringUtils.defaultString(sectionId),
					StringUtils.defaultString(e.getString("sectionId")))) {
				innerMap.put(seqNo, e);
			}
		}

		List<List<DynamicEntity>> result = new ArrayList<List<DynamicEntity>>();
		for (Map<Long, DynamicEntity> innerMap : masterMap.values()) {
			result.add(new ArrayList<DynamicEntity>(innerMap.values()));
		}

		return result;
	}

	private static boolean isEntityMatchedCondition(DynamicEntity entity,
			DynamicEntity condition) throws DataException {
		boolean result = false;
		String conditionId = condition.getId();

		Condition c = ConditionService.getInstance().loadConditionById(
				conditionId);

		// An unknown condition id counts as not matched, so the row is skipped rather than applied
		// unconditionally.
		if (c != null) {
			result = c.isMatched(AuthenticationUtil.getUser(), entity);
		}

		return result;

	}

	/**
	 * get sorted templates based on nested master seqNo and collection seqNo
	 * 
	 * @param defaultProfile
	 * @param sectionId
	 * @return
	 */
	private static List<List<DynamicEntity>> getSortedDefaultProfileTemplates(
			DynamicEntity defaultProfile, String sectionId) {
		List<DynamicEntity> templates = new ArrayList<DynamicEntity>();

		List<DynamicEntity> allTemplates = (List<DynamicEntity>) defaultProfile
				.getEntityCollection("templates");

		if (CollectionUtils.isEmpty(allTemplates)) {
			return null;
		}

		for (DynamicEntity template : allTemplates) {
			String templateSectionId = template.getString("sectionId");

			// Unlike field defaults, null and empty section ids are not treated as equal here.
			if (StringUtils.equals(sectionId, templateSectionId)) {
				templates.add(template);
			}
		}

		if (CollectionUtils.isEmpty(templates)) {
			return null;
		}

		// simulate two-dimension array
		// (masterSeqNo, seqNo)
		Map<Long, Map<Long, DynamicEntity>> masterMap = new TreeMap<Long, Map<Long, DynamicEntity>>();

		// initialize the map
		for (DynamicEntity e : templates) {
			Long masterSeqNo = e.getLong("masterSeqNo");
			Long seqNo = e.getLong("seqNo");

			Map<Long, DynamicEntity> innerMap = masterMap.get(masterSeqNo);

			if (innerMap == null) {
				innerMap = new TreeMap<Long, DynamicEntity>();

				masterMap.put(masterSeqNo, innerMap);
			}

			innerMap.put(seqNo, e);
		}

		List<List<DynamicEntity>> result = new ArrayList<List<DynamicEntity>>();
		for (Map<Long, DynamicEntity> innerMap : masterMap.values()) {
			result.add(new ArrayList<DynamicEntity>(innerMap.values()));
		}

		return result;
	}

	/**
	 * get default templates for nested structure fields
	 * 
	 * @param defaultProfile
	 * @param entity
	 * @param parentEntity
	 * @param mainEntity
	 * @param sectionId
	 * @throws DataException
	 */
	private static void applyDefaultTemplates(DynamicEntity defaultProfile,
			DynamicEntity entity, DynamicEntity parentEntity,
			DynamicEntity mainEntity, String sectionId) throws DataException {
		List<List<DynamicEntity>> defaultProfileTemplates = getSortedDefaultProfileTemplates(
				defaultProfile, sectionId);

		if (CollectionUtils.isEmpty(defaultProfileTemplates)) {
			return;
		}

		for (List<DynamicEntity> templates : defaultProfileTemplates) {

			for (DynamicEntity template : templates) {
				DynamicEntity condition = (DynamicEntity) template
						.get("condition");
				if (condition != null
						&& !isEntityMatchedCondition(entity, condition)) {
					continue;
				}

				String templateType = template.getString("templateType");
				String templateId = template.getString("templateId");
				String templateSectionId = template.getString("sectionId");

				// The action id is "$default." plus the section, e.g. "$default.items" for section
				// "items".
				String actionId = DefaultModel.ACTION_ID_PREFIX
						+ templateSectionId;

				DynamicEntity templateEntity = DynamicEntityModel
						.getFullEntity(templateType, templateId);

				// A template that cannot be loaded still ends its group, so no fallback template
				// is tried.
				if (templateEntity != null) {
					DataInheritanceModel.transform(templateEntity, actionId,
							AuthenticationUtil.getUser(), entity, true);
				}

				// stop at the first item in the group whose condition is
				// matched.
				break;
			}
		}
	}
}
