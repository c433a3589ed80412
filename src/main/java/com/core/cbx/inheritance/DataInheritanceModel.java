/*
 * Finds the data mapping rule for an action on a source entity and applies it to produce a
 * destination entity. Every transform overload ends in the list form. That form resolves the rule
 * through getDataMappingRule, fills a DataMappingContainer with cloned sources and an optional
 * destination, runs a TransformProcessor and returns the first result. getDataMappingRule checks a
 * shared cache first, then finds profiles by action and source entity name and filters them by
 * destination condition. It looks up the named rule in the working domain before the system
 * domain, and caches the rule only when no destination condition was involved.
 */
package com.core.cbx.inheritance;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.inheritance.entity.DataMappingContainer;
import com.core.cbx.inheritance.entity.DataMappingRule;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.condition.Condition;
import com.core.cbx.security.condition.ConditionService;
import com.core.cbx.security.user.CntUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Data Inheritance entry point. 
 * 
 */
public final class DataInheritanceModel {

	/**
	 * system domain id.
	 */
	private static final String SYSTEM_DOMAIN_ID = "/"; //$NON-NLS-1$

	/**
	 * data mapping rule cache name.
	 */
	private static final String CACHE_NAME_DATA_MAPPING_RULE = "dataMappingRuleCache"; //$NON-NLS-1$

	/**
	 * constructor.
	 */
	private DataInheritanceModel() {

	}

	/**
	 * @param srcEntList
	 * @param actionId
	 * @param cntUser
	 *            logged in user.
	 * @param dstEnt
	 * @param modifyDst
	 * @return DynamicEntity
	 * @throws DataException
	 */
	public static DynamicEntity transform(List<DynamicEntity> srcEntList,
			String actionId, CntUser cntUser, DynamicEntity dstEnt,
			boolean modifyDst) throws DataException {
		DataMappingRule rule = getDataMappingRule(cntUser, srcEntList,
				actionId, dstEnt);
		// A missing rule is not thrown; the destination passed in, possibly null, is returned
		// unchanged.
		if (rule == null) {
			DataInheritanceModel
			.getLog()
			.fatal("01500002",
					"Cannot find the DMR definition. No transformation was done. ");
			return dstEnt;
		}

		TransformProcessor processor = new TransformProcessor(rule, cntUser);

		DataMappingContainer dmContainer = new DataMappingContainer();
		dmContainer.setDstEntName(rule.getDestinationEntityName());
		dmContainer.setDstEntVersion(rule.getDestinationEntityVersion());
		List<DynamicEntity> sourceEntityList = new ArrayList<DynamicEntity>();
		for (DynamicEntity srcEnt : srcEntList) {
			// Each source is cloned, and the clones rather than the caller's list go into the
			// container.
			sourceEntityList.add(srcEnt.clone());
		}
		dmContainer.setSourceEntityList(sourceEntityList);

		// With modifyDst true the caller's destination is changed in place; with false, copyEntity
		// makes a copy, flags it as newly created and registers it with the container; a null
		// destination sets none.
		if (dstEnt != null && modifyDst == true) {
			dmContainer.setDestinationEntity(dstEnt);
		} else if (dstEnt != null && modifyDst == false) {
			DynamicEntity newEnt = InheritanceHelper.copyEntity(dmContainer,
					dstEnt);
			dmContainer.setDestinationEntity(newEnt);
		}

		// A transformation failure is logged and passed on to the caller.
		try {
			processor.transform(dmContainer);
			// The new-create flags are removed only after a successful transform; if it throws,
			// they remain on the registered entities.
			InheritanceHelper.clearInheritanceFlag(dmContainer);
		} catch (Exception e) {
			DataInheritanceModel.getLog().warn("01500002",
					"Transformation error", e); //$NON-NLS-1$
			// Any exception, checked or unchecked, is logged and rethrown as a DataException with
			// the same id.
			throw new DataException("01500002", "Transformation error", e); //$NON-NLS-1$
		}

		List<DynamicEntity> result = dmContainer.getResultObjectList();
		// Only the first result entity is returned; a null or empty result list gives null.
		if (result != null && !result.isEmpty()) {
			return result.get(0);
		}

		return null;
	}

	/**
	 * 
	 * @param srcEntity
	 * @param actionId
	 * @param user
	 *            logged in user.
	 * @param dstEnt
	 * @param modifyDst
	 * @return DynamicEntity
	 * @throws DataException
	 */
	public static DynamicEntity transform(DynamicEntity srcEntity,
			String actionId, CntUser user, DynamicEntity dstEnt,
			boolean modifyDst) throws DataException {
		List<DynamicEntity> srcEntList = new ArrayList<DynamicEntity>();
		srcEntList.add(srcEntity);
		return transform(srcEntList, actionId, user, dstEnt, modifyDst);
	}

	// No any destination entity assumption.
	/**
	 * @param srcEntity
	 * @param actionId
	 * @param user
	 *            logged in user.
	 * @return DynamicEntity
	 * @throws DataException
	 */
	public static DynamicEntity transform(DynamicEntity srcEntity,
			String actionId, CntUser user) throws DataException {
		// No destination is passed, so the modifyDst flag has no effect on this path.
		return transform(srcEntity, actionId, user, null, false);
	}

	/**
	 * 
	 * @param cntUser
	 *            logged in user.
	 * @param srcEntList
	 * @param actionId
	 * @param dstEnt
	 * @return DataMappingRule
	 */
	public static DataMappingRule getDataMappingRule(CntUser cntUser,
			List<DynamicEntity> srcEntList, String actionId,
			DynamicEntity dstEnt) {
		CNTLogger log = getLog();
		// Only the first source entity's name and version drive the lookup; a null or empty list
		// yields no rule.
		if (srcEntList == null || srcEntList.isEmpty()) {
			return null;
		}

		final DynamicEntity firstSrcEnt = srcEntList.get(0);
		// The working domain falls back to the user's own domain when it is null or empty.
		final String workingDomainId = StringUtils.defaultIfEmpty(
				cntUser.getWorkingDomainId(), cntUser.getDomainId());

		String cacheKey = null;
		// find cache.
		try {
			cacheKey = generateCacheKey(workingDomainId, firstSrcEnt, actionId,
					dstEnt);
			DataMappingRule cachedDmr = (DataMappingRule) GenericCacheManager
					.getInstance().get(
							DataInheritanceModel.CACHE_NAME_DATA_MAPPING_RULE,
							cacheKey);
			if (cachedDmr != null) {
				log.debug("Get data mapping rule from cache with key: "
						+ cacheKey);
				return cachedDmr;
			}
		} catch (DataException e) {
			// A cache failure is only logged; the lookup continues against the database, with
			// cacheKey still null if the key itself could not be built.
			log.info("Failed to perform cache logic for data mapping rule.", e);
			// ignore exception for cache logic.
		}

		// NOTE: not using cache sometimes.
		boolean useCaching = true;

		log.debug("Try to get data mapping rule from DB: " + cacheKey);

		try {
			Criterion criterion = null;
			List<DynamicEntity> profiles = null;

			// First query: profiles for this action and source entity name in the working domain.
			criterion = new Criterion("DataInheritanceProfile");
			criterion.addRestriction(Restriction.eq("actionId", actionId));
			criterion.addRestriction(Restriction.eq("sourceEntityName",
					firstSrcEnt.getEntityName()));
			criterion.addRestriction(Restriction.eq("domainId", workingDomainId));
			profiles = DynamicEntityModel.findEntities(criterion, false);

			if (profiles.isEmpty()) {
				log.info("Cannot get data inheritance profile with: "
						+ criterion);
				// The fallback query drops the domain restriction, so profiles from any domain can
				// match.
				Criterion criterion1 = new Criterion("DataInheritanceProfile");
				criterion1.addRestriction(Restriction.eq("actionId", actionId));
				criterion1.addRestriction(Restriction.eq("sourceEntityName",
						firstSrcEnt.getEntityName()));
				profiles = DynamicEntityModel.findEntities(criterion1, false);
				if (profiles.isEmpty()) {
					log.info("Cannot get data inheritance profile with: "
							+ criterion1);
					return null;
				}
			}

			// collect all profiles whose destination condition matches
			List<DynamicEntity> dip = new ArrayList<DynamicEntity>();
			for (DynamicEntity profile : profiles) {
				// With no destination, every profile is used and no condition is loaded, so
				// caching stays enabled.
				if (dstEnt == null) {
					dip.addAll(profiles);
					break;
				} else {
					String conditionId = (String) profile
							.get("destinationConditionId");
					Condition condition = ConditionService.getInstance()
							.loadConditionById(conditionId);
					// A single profile with a condition turns caching off for the whole lookup,
					// because the chosen rule then depends on the destination's data, while the
					// cache key names only the destination's entity type.
					if (condition != null) {
						log.info("Caching is disabled for conditional data mapping rule."
								+ profile.getString("dmrName"));
						useCaching = false;
					}
					// checkEntityCondition treats a null condition as a match.
					if (checkEntityCondition(cntUser, dstEnt, condition) == true) {
						dip.add(profile);
					}
				}

			}

			log.debug(String.format(
					"Get data inheritance profile, total: %d, used: %d",
					profiles.size(), dip.size()));

			DynamicEntity ruleEntity = null;

			// first find it in working domain
			for (DynamicEntity profile : dip) {
				Criterion dmrCriterion = new Criterion("DataMappingRule");
				dmrCriterion.addRestriction(Restriction.eq("domainId",
						workingDomainId));
				dmrCriterion.addRestriction(Restriction.eq("dmrName",
						profile.get("dmrName")));
				dmrCriterion.addRestriction(Restriction.eq("dmrVersion",
						profile.get("dmrVersion")));
				dmrCriterion.addRestriction(Restriction.eq("sourceEntityName",
						firstSrcEnt.getEntityName()));
				dmrCriterion.addRestriction(Restriction.eq(
						"sourceEntityVersion",
						firstSrcEnt.getEntityVersion()));

				List<DynamicEntity> result = DynamicEntityModel.findEntities(
						dmrCriterion, true);

				// The loop does not stop at a match, so a later profile with a rule overwrites an
				// earlier one and the last matching profile wins.
				if (result != null && !result.isEmpty()) {
					log.debug("Get data mapping rule from working domain. size="
							+ result.size());
					ruleEntity = result.get(0);
				}
			}

			// second find it in system domain
			if (ruleEntity == null) {
				log.debug("Try to get mapping rule under system domain.");
				for (DynamicEntity profile : dip) {
					Criterion dmrCriterion = new Criterion("DataMappingRule");
					dmrCriterion.addRestriction(Restriction.eq("domainId",
							SYSTEM_DOMAIN_ID));
					dmrCriterion.addRestriction(Restriction.eq("dmrName",
							profile.get("dmrName")));
					dmrCriterion.addRestriction(Restriction.eq("dmrVersion",
							profile.get("dmrVersion")));
					dmrCriterion.addRestriction(Restriction.eq(
							"sourceEntityName", firstSrcEnt.getEntityName()));
					dmrCriterion.addRestriction(Restriction.eq(
							"sourceEntityVersion",
							firstSrcEnt.getEntityVersion()));

					List<DynamicEntity> result = DynamicEntityModel
							.findEntities(dmrCriterion, true);

					if (result != null && !result.isEmpty()) {
						log.debug("Get data mapping rule from system domain. size="
								+ result.size());
						ruleEntity = result.get(0);
					}
				}
			}

			// convert to DataMappingRule
			DataMappingRule dmr = null;
			if (ruleEntity != null) {
				dmr = MappingRuleModel.convertToDataMappingRule(ruleEntity);
				// A cached rule is stored after conversion, so a later cache hit skips both
				// database queries and the conversion.
				if (useCaching) {
					log.debug("Put data mapping rule to cache. " + cacheKey);
					GenericCacheManager.getInstance().put(
							DataInheritanceModel.CACHE_NAME_DATA_MAPPING_RULE,
							cacheKey, dmr);

				}
				return dmr;
				
			}
			return dmr;
		} catch (DataException e) {
			DataInheritanceModel.getLog().warn(
					e.getId(), "Failed to get DMR.", e); //$NON-NLS-1$
			// Database failures are logged and treated as no rule, which transform turns into
			// returning the destination unchanged.
			return null;
		}
	}

	/**
	 * @param domainId
	 * @param srcEnt
	 * @param actionId
	 * @param dstEnt
	 * @return String
	 * @throws DataException
	 */
	private static String generateCacheKey(String domainId,
			DynamicEntity srcEnt, String actionId, DynamicEntity dstEnt)
			throws DataException {
		// The key combines the domain, the source entity name and version, the action and the
		// destination entity name; the destination's field values play no part, and every call
		// without a destination for the same domain, source and action shares one key.
		return GenericCacheManager
				.getInstance()
				.generateCacheKey(domainId, srcEnt.getEntityName(),
						srcEnt.getEntityVersion(), actionId,
						(dstEnt == null) ? "" : dstEnt.getEntityName());
	}

	/**
	 * @param cntUser
	 * @param entity
	 * @param condition
	 * @return boolean
	 */
	protected static boolean checkEntityCondition(CntUser cntUser,
			DynamicEntity entity, Condition condition) {
		// A null condition matches any entity.
		if (condition == null) {
			return true;
		}
		return condition.isMatched(cntUser, entity);
	}

	/**
	 * 
	 * @return CNTLogger
	 */
	private static CNTLogger getLog() {
		return LogFactory.getLogger(DataInheritanceModel.class);
	}

}
