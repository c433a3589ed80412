package com.core.cbx.security.condition;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The CntCondition utility class.
 * 
 *
 */
public class ConditionService {

	/**
	 * handling static class.
	 * <p>
	 * This class uses the lazy initialization holder class idiom for the static instance.
	 */
	private static final class SingletonHolder {
		/**
		 * Created on first call to getInstance, when the holder class is loaded.
		 */
		public static ConditionService instance = new ConditionService();
	}

	/**
	 * get the instance of {@link ConditionService}
	 * @return instance of current object
	 */
	public static ConditionService getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * get condition by id
	 * @param id
	 * @return
	 * @throws DataException
	 */
	public Condition loadConditionById(String id) throws DataException {
		// Null or empty id returns null without touching the cache or the data store.
		if (StringUtils.isEmpty(id))
			return null;

		GenericCacheManager cachemanager = GenericCacheManager.getInstance();
		String key = cachemanager.generateCacheKey(id);
		// The cache is read twice; if the entry is evicted between the two reads, this returns
		// null.
		if (cachemanager.get("conditionCache", key) != null) {
			return (Condition) cachemanager.get("conditionCache", key);
		} else {
			Criterion criterion = new Criterion("Condition");
			criterion.addRestriction(Restriction.eq("id", id));
			// Found entities are cached through loadConditionByEntity; a missing id is not cached,
			// so each miss queries again.
			DynamicEntity conditionEnt = DynamicEntityModel.findUniqueBy(criterion, false);
			if (null == conditionEnt) {
				return null;
			}
			return loadConditionByEntity(conditionEnt);
		}
	}

	/**
	 * Get condition by condition entity.
	 * <p>
	 * The properties:
	 * <ul>
	 * <li><i>id</i></li>
	 * <li><i>domainId</i></li>
	 * <li><i>name</i></li>
	 * <li><i>expression</i></li>
	 * </ul>
	 * 
	 * @param conditionEntity
	 *            The condition entity.
	 * @return Condition object.
	 * @throws DataException
	 */
	public Condition loadConditionByEntity(DynamicEntity conditionEntity) throws DataException {

		// An entity without an id cannot form a cache key, so it yields null.
		if (conditionEntity == null || StringUtils.isEmpty(conditionEntity.getId())) {
			return null;
		}

		GenericCacheManager cachemanager = GenericCacheManager.getInstance();
		String key = cachemanager.generateCacheKey(conditionEntity.getId());
		// A cached condition wins even if the given entity holds newer values.
		if (cachemanager.get("conditionCache", key) != null) {
			return (Condition) cachemanager.get("conditionCache", key);
		} else {
			CntCondition condition = new CntCondition();
			condition.setId(conditionEntity.getId());
			// ObjectUtils.toString turns a missing value into an empty string, never null.
			condition.setDomainId(ObjectUtils.toString(conditionEntity.get("domainId")));
			condition.setExpression(ObjectUtils.toString(conditionEntity.get("expression")));
			condition.setName(ObjectUtils.toString(conditionEntity.get("name")));
			cachemanager.put("conditionCache", key, condition);
			return condition;
		}
	}
}
