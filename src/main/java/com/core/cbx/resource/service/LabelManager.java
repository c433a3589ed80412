package com.core.cbx.resource.service;

import com.core.cbx.conf.exception.ConfigException;
import com.core.cbx.conf.exception.ConfigExceptionHandler;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Loads the labels from the database and resolves them by locale and domain,
 * falling back to the parent domains when a label is not found.
 */
public final class LabelManager {

	private static final String CACHE_NAME_LABEL = "labelCache";
	private static final String CACHE_KEY_LABEL = "labelCacheKey";
	private static final String MODE_DEV = "dev";
	private static final String ATT_DOMAIN_ROOT_VALUE = "/";
	private static final String UNDERSCORE_SEPERATOR = "_";
	private static final String AT_SEPERATOR = "@";

	/**
	 * Using singleton through getInstance method.
	 */
	private static LabelManager INSTANCE;

	/**
	 * Maps each domain id to its parent id, as loaded by init; getParentDomain needs init to have
	 * run first.
	 */
	private Map<String, String> localDomainCache;
	/**
	 * Used only while the shared cache manager is not initiated; it is handed over to that cache
	 * on first read and then set to null.
	 */
	private Map<String, Map<String, DynamicEntity>> localCache;
	private boolean initialized = false;

	/**
	 * Constructor a label manager.
	 */
	private LabelManager() {
		super();
	}

	/**
	 * Get the instance of the Label Manager.
	 * @return LabelManager an instance of the label manager
	 */
	public static LabelManager getInstance() {
		// Lazy creation without synchronization, so concurrent first calls can each build a
		// separate instance.
		if (LabelManager.INSTANCE == null) {
			LabelManager.INSTANCE = new LabelManager();
		}
		return LabelManager.INSTANCE;
	}

	/**
	 * Load the labels from database.
	 * @throws ConfigException the exception
	 */
	public void init() throws ConfigException {
		try {
			Map<String, String> childParentMap = new HashMap<String, String>();
			String domainEntityName = "Domain";
			Integer domainEntityVersion = EntityDefManager.getLatestEntityVersion("Domain");
			Criterion domainCriterion = new Criterion("Domain", domainEntityVersion);
			List<DynamicEntity> domainEntities = DynamicEntityModel.findEntities(domainCriterion, false);
			for (DynamicEntity domainEntity: domainEntities){
				String domainId   = domainEntity.getId();
				String parentDomainId  = (String) domainEntity.get("parentId");
				childParentMap.put(domainId, parentDomainId);
			}
			localDomainCache = childParentMap;
			
			String entityName = "Label";
			Integer entityVersion = EntityDefManager.getLatestEntityVersion("Label");
			Criterion criterion = new Criterion("Label", entityVersion);			
			List<DynamicEntity> labelEntities = DynamicEntityModel.findEntities(criterion, false);
			Map<String, Map<String, DynamicEntity>> labelMap = new HashMap<String, Map<String, DynamicEntity>>();
			for (DynamicEntity labelEntity : labelEntities) {
				String labelId = (String) labelEntity.get("labelId");
				Map<String, DynamicEntity> labelLocaleMap = labelMap
						.get(labelId);
				if (labelLocaleMap == null)
					labelLocaleMap = new HashMap<String, DynamicEntity>();
				String locale = (String) labelEntity.get("locale");
				String domainId = (String) labelEntity.get("domainId");				
				// Inner map keys take the form "locale@domainId", for example "en_US@/"; a later
				// row with the same label, locale and domain replaces an earlier one.
				labelLocaleMap.put(locale + AT_SEPERATOR + domainId, labelEntity);
				labelMap.put(labelId, labelLocaleMap);
			}
			putAllLabelsIntoCache(labelMap);
			// Set only after both domains and labels have loaded; any failure is rethrown through
			// the handler and leaves the flag false.
			this.initialized = true;

		} catch (Exception e) {
			throw ConfigExceptionHandler.getInstance().handle(e);
		}
	}

	/**
	 * Get the parent domain of current domain
	 * @param domainId String
	 * @return String the parent domain
	 */
	private String getParentDomain(String domainId){
		return localDomainCache.get(domainId);
	}
	/**
	 * Get the label from the given label id and locale by the given domain id.
	 * 
	 * @param labelId
	 *            String The label id represents the label to be found.
	 * @param locale
	 *            String The locale of the label.
	 * @param domainId
	 *            String The domain to search first; its parent domains are
	 *            searched when the label is not found in it.
	 * @return String the label in the given locale and domain
	 */
	public String getLabel(String labelId, String locale, String domainId) {

		String result = null;
		Map<String, Map<String, DynamicEntity>> labelMap = getAllLabels();
		if (labelMap != null) {
			Map<String, DynamicEntity> labelLocaleMap = labelMap.get(labelId);
			if (labelLocaleMap != null) {
				// When the label id is known but has no entry in this domain, the search climbs to
				// the parent domain.
				DynamicEntity labelEntity = getEntityByLocaleAndDomain(labelLocaleMap, locale, domainId);
				if (labelEntity != null) {
					result = StringUtils.defaultIfEmpty(
							(String) labelEntity.get("label"), "");
				} else if (StringUtils.isNotEmpty(domainId)) {
					String parentDomainId = "";
					parentDomainId = getParentDomain(domainId);
						
					// A domain with no recorded parent falls back to the root "/"; the root itself
					// stops the recursion. A cycle in the parent ids would recurse without end.
					if (!StringUtils.equals(domainId, ATT_DOMAIN_ROOT_VALUE) && StringUtils.isEmpty(parentDomainId)){
						parentDomainId =  ATT_DOMAIN_ROOT_VALUE;
					}
					if (StringUtils.isNotEmpty(parentDomainId)) {
						return getLabel(labelId, locale, parentDomainId);
					}
				}
			} else {
				// An unknown label id yields the id itself, which is then logged as not found.
				result = labelId;
			}
		}
		if (result == null) {
			result = labelId;
		}
		// A real label text equal to its own id is also logged as not found.
		if (StringUtils.equals(result, labelId)){
			LogFactory.getLogger(LabelManager.class).warn("090001", "Cannot found the label by label ID = " + labelId + " and domain ID = " + domainId);
		}
		return result;

	}
	
	/**
	 * Get the label by the user's working domain.
	 * @param labelId String 
	 * @param locale String
	 * @return String the label
	 */
	public String getLabel(String labelId, String locale) {
		String domainId = AuthenticationUtil.getUserWorkingDomainId();
		String result = labelId;
		result = getLabel(labelId, locale, domainId);
		return result;
	}

	/**
	 * Get the label from Map based on locale.
	 * @param entityMap
	 *            Map<String, DynamicEntity>
	 * @param localeString
	 *            String
	 * @param domainId
	 *            String domainId
	 * @return DynamicEntity
	 */
	private DynamicEntity getEntityByLocaleAndDomain(
			Map<String, DynamicEntity> entityMap, String localeString, String domainId) {
		DynamicEntity result = null;
		if (MapUtils.isEmpty(entityMap))
			return result;

		try {
			// Tries the most specific key first, language_country_variant, then language_country,
			// then language only. An invalid locale string is only logged and goes straight to the
			// English defaults.
			Locale locale = LocaleUtils.toLocale(localeString);

			// find most match locale
			if (locale == null) {
				result = null;
			} else if (entityMap.get(locale.getLanguage() + UNDERSCORE_SEPERATOR
					+ locale.getCountry()  + UNDERSCORE_SEPERATOR
					+ locale.getVariant() + AT_SEPERATOR + domainId) != null) {
				result = entityMap.get(locale.getLanguage()
						+ UNDERSCORE_SEPERATOR + locale.getCountry() + UNDERSCORE_SEPERATOR
						+ locale.getVariant() + AT_SEPERATOR + domainId);
			} else if (entityMap.get(locale.getLanguage() + UNDERSCORE_SEPERATOR
					+ locale.getCountry() + AT_SEPERATOR + domainId) != null) {
				result = entityMap.get(locale.getLanguage() + UNDERSCORE_SEPERATOR
						+ locale.getCountry() + AT_SEPERATOR + domainId);
			} else if (entityMap.get(locale.getLanguage() + AT_SEPERATOR +domainId) != null) {
				result = entityMap.get(locale.getLanguage() + AT_SEPERATOR +domainId);
			} 
		} catch (IllegalArgumentException e) {
			LogFactory.getLogger(SystemMessageManager.class).info(
					"The locale is invalid=" + localeString);
		}
		// if not found, try to find locale with language is us or en
		if (result == null) {
			if (entityMap.get(Locale.US.toString() + AT_SEPERATOR +domainId) != null) {
				result = entityMap.get(Locale.US.toString() + AT_SEPERATOR +domainId);
			} else if (entityMap.get(Locale.ENGLISH.toString()+ AT_SEPERATOR +domainId) != null) {
				result = entityMap.get(Locale.ENGLISH.toString() + AT_SEPERATOR +domainId);
			}
		}

		return result;
	}

	private void putAllLabelsIntoCache(
			Map<String, Map<String, DynamicEntity>> labelMap)
			throws DataException {
		// Get the cache manager
		GenericCacheManager cacheManager = GenericCacheManager.getInstance();
		if (cacheManager.isInitiated()) {
			// Put the refresh data into the cache if cache manager is initiated
			cacheManager.put(CACHE_NAME_LABEL, CACHE_KEY_LABEL, labelMap);
		} else {
			// store the Map into local map
			this.localCache = labelMap;
		}
	}

	/**
	 * Never returns null; when neither the cache nor the local map holds data, an empty map is
	 * returned, so every label resolves to its own id.
	 */
	private Map<String, Map<String, DynamicEntity>> getAllLabels() {

		Map<String, Map<String, DynamicEntity>> labelMap = new HashMap<String, Map<String, DynamicEntity>>();
		try {
			// Get the cache manager
			GenericCacheManager cacheManager = GenericCacheManager
					.getInstance();
			if (cacheManager.isInitiated()
					&& cacheManager.get(CACHE_NAME_LABEL, CACHE_KEY_LABEL) != null) {
				// Get the results and return them
				labelMap = (Map<String, Map<String, DynamicEntity>>) cacheManager
						.get(CACHE_NAME_LABEL, CACHE_KEY_LABEL);
			} else if (this.localCache != null) {
				// Get the results from the map and return them
				labelMap = this.localCache;
				if (cacheManager.isInitiated()) {
					cacheManager.put(CACHE_NAME_LABEL, CACHE_KEY_LABEL, labelMap);
					this.localCache = null; // release the local cache
				}
			}
		} catch (DataException e) {
			LogFactory.getLogger(LabelManager.class).warn("",
					"Fail to get the label from CacheManager!", e);
		}
		return labelMap;
	}

	/**
	 * @return the initialized
	 */
	public boolean isInitialized() {
		return initialized;
	}
}
