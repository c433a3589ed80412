package com.core.cbx.conf.service;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.resource.service.LabelManager;
import com.core.cbx.security.AuthenticationUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * SystemConfigManager
 *
 */
public final class SystemConfigManager {

    /**
     * Id of the root domain; lookups end here once no key is found.
     */
    public static final String ATT_DOMAIN_ROOT_VALUE = "/";

    private static SystemConfigManager instance;
    /**
     * Cache keys are built as key + "_" + domainId, for example "ROUNDING_MODE_/" at the root.
     */
    private static final String ATT_KEY_SEPARATOR = "_";
    private static final String CACHE_NAME_SYS_CONFIG = "systemConfiCache";
    private static final String CACHE_KEY_SYS_CONFIG = "systemConfiCacheKey";
    private static final String CACHE_KEY_DOMAIN = "domainCacheKey";
    private static final String CACHE_NAME_DOMAIN = "domainCache";
    /**
     * Set only after both domain and attribute maps are loaded.
     */
    private boolean initialized = false;
    // local cache for system attribute
    private Map<String, DynamicEntity> localCache;
    private Map<String, DynamicEntity> localDomainCache;


    private SystemConfigManager() {
        // Do nothing
    }

    /**
     * initialize the local cache maps.
     * @throws DataException throws data exception
     */
    public void init() throws DataException {

        //init domain cache map
        Map<String, DynamicEntity> domainMap = new HashMap<String, DynamicEntity>();
        Criterion c = new Criterion("Domain");
        List<DynamicEntity> domains = DynamicEntityModel.findEntities(c, false);
        for (DynamicEntity domain : domains) {
            // Domains are keyed by id; a duplicate id keeps the last one read.
            domainMap.put(domain.getId(), domain);
        }
        putDomainsIntoCache(domainMap); //put all domain into cache.

        //init attribute cache map
        Map<String, DynamicEntity> configMap = new HashMap<String, DynamicEntity>();
        String entityName = "DomainAttribute";
        // Only attributes of the latest entity version are loaded.
        Integer entityVersion = EntityDefManager.getLatestEntityVersion("DomainAttribute");
        Criterion criterion = new Criterion(entityName, entityVersion.intValue());
        List<DynamicEntity> domainAttributes = DynamicEntityModel.findEntities(criterion, false);
        for (DynamicEntity systemConfig : domainAttributes) {
            // A duplicate key and domain pair keeps the last one read.
            String configKey = systemConfig.get("key") + ATT_KEY_SEPARATOR + systemConfig.get("domainId");
            configMap.put(configKey, systemConfig);
        }
        putAllConfigsIntoCache(configMap);

        this.initialized = true;
    }

    /**
     * get config with the special domain and possible parent domains if get the null
     * @param key the key in config entity
     * @param domainId the domain id
     * @return the config entity
     */
    public DynamicEntity getConfig(String key, String domainId) {
        // A blank domain is treated as the root domain.
        String effectiveDomainId = StringUtils.defaultIfBlank(domainId, ATT_DOMAIN_ROOT_VALUE);
        DynamicEntity returnConfig = null;
        try {
            Map<String, DynamicEntity> configMap = getAllConfigs();
            String configKey = key + ATT_KEY_SEPARATOR + effectiveDomainId;
            // An exact match for this domain wins; otherwise the search moves to the parent.
            if (configMap.containsKey(configKey)) {
                returnConfig = configMap.get(configKey);
                return returnConfig;
            } else {
                if (!StringUtils.isNotEmpty(effectiveDomainId)) {
                    return returnConfig;
                }

                String parentDomainId = "";
                // A domain missing from the map is treated like one with no parent.
                DynamicEntity domainEntity = getDomain(effectiveDomainId);
                if (domainEntity != null) {
                    parentDomainId = (String)(domainEntity.get("parentId"));
                }

                // A non-root domain without a parent falls back to the root, so every chain ends
                // at "/".
                if (!StringUtils.equals(effectiveDomainId, ATT_DOMAIN_ROOT_VALUE) && StringUtils.isEmpty(parentDomainId)) {
                    parentDomainId = ATT_DOMAIN_ROOT_VALUE;
                }
                // Only the root reaches this point with no parent, which ends the recursion with
                // null.
                if (!StringUtils.isNotEmpty(parentDomainId)) {
                    return returnConfig;
                } else {
                    return getConfig(key, parentDomainId);
                }
            }
        } catch (DataException e) {
            // A load failure is logged at info level and the lookup returns null.
            LogFactory.getLogger(LabelManager.class).info("Failed to load the system config for key = " + key 
                    + ", exception = " + e.toString());
        }
        return returnConfig;
    }

    /**
     * get config value with the special domain and possible parent domains if get the null
     * @param key the key in config entity
     * @param domainId the domain id
     * @return the value string
     */
    public String getConfigValue(String key, String domainId) {

        DynamicEntity systemConfig = getConfig(key, domainId);
        String returnValue = null;
        // Returns null when no domain in the chain has the key.
        if (systemConfig != null) {
            returnValue = (String)systemConfig.get("value");
        }
        return returnValue;
    }

    /**
     * get the sys config value of the current user selected domain.
     * @param key the key in config entity
     * @return the config value.
     */
    public String getConfigValue(String key) {
        // Uses the working domain of the current user, with the same parent fallback.
        return getConfigValue(key, AuthenticationUtil.getUserWorkingDomainId());
    }

    /**
     * getInstance of SystemConfigManager
     * @return single instance
     */
    public static SystemConfigManager getInstance() {
        if (instance == null) {
            instance = new SystemConfigManager();
        }
        return instance;
    }

    /**
     * Return true if the SystemConfigManager is initialized or else false.
     * @return true if the SystemConfigManager is initialized or else false.
     */
    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * put all config into cache system.
     * @param configMap system config need put into cache
     * @throws DataException data exception
     */
    @SuppressWarnings("unchecked")
    private void putAllConfigsIntoCache(Map<String, DynamicEntity> configMap) throws DataException {
        GenericCacheManager cacheManager = GenericCacheManager.getInstance();

        // When the shared cache is not ready, the map is kept locally and moved over on a later
        // read.
        if (cacheManager.isInitiated()) {
            cacheManager.put(CACHE_NAME_SYS_CONFIG, CACHE_KEY_SYS_CONFIG, configMap);
        } else {
            localCache = configMap;
        }
    }

    /**
     * get domain by special domain id.
     * @param domainId domain id
     * @return domain entity
     * @throws DataException data exception
     */
    private DynamicEntity getDomain(String domainId) throws DataException {
        Map<String, DynamicEntity> domainMap = getAllDomains();
        // Returns null when the domain maps were never loaded or the id is unknown.
        return domainMap == null ? null : domainMap.get(domainId);
    }

    /**
     * put all domains into cache.
     * @param domainMap domain map
     * @throws DataException data exception
     */
    @SuppressWarnings("unchecked")
    private void putDomainsIntoCache(Map<String, DynamicEntity> domainMap) throws DataException {
        GenericCacheManager cacheManager = GenericCacheManager.getInstance();
        if (cacheManager.isInitiated()) {
            cacheManager.put(CACHE_NAME_DOMAIN, CACHE_KEY_DOMAIN, domainMap);
        } else {
            localDomainCache = domainMap;
        }
    }

    /**
     * get all domains function.
     * @return domain map
     * @throws DataException data exeption
     */
    @SuppressWarnings("unchecked")
    private synchronized Map<String, DynamicEntity> getAllDomains() throws DataException {
        Map<String, DynamicEntity> domainMap = null;
        GenericCacheManager cacheManager = GenericCacheManager.getInstance();
        
        // The shared cache is preferred; the local map is used only when the cache has no entry.
        if (cacheManager.isInitiated() && cacheManager.get(CACHE_NAME_DOMAIN, CACHE_KEY_DOMAIN) != null) {
            domainMap = (Map<String, DynamicEntity>)cacheManager.get(CACHE_NAME_DOMAIN, CACHE_KEY_DOMAIN);
        } else if (localDomainCache != null) {
            domainMap = localDomainCache;
            if (cacheManager.isInitiated()) {
                cacheManager.put(CACHE_NAME_DOMAIN, CACHE_KEY_DOMAIN, domainMap);
                localCache = null; // release memory
            }
        }

        return domainMap;
    }

    /**
     * get all config from cache.
     * @return config map
     * @throws DataException data exception
     */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, DynamicEntity> getAllConfigs() throws DataException {
        // Starts as an empty map, so callers get no null even before init.
        Map<String, DynamicEntity> configMap = new HashMap<String, DynamicEntity>();
        GenericCacheManager cacheManager = GenericCacheManager.getInstance();
        if (cacheManager.isInitiated() && cacheManager.get(CACHE_NAME_SYS_CONFIG, CACHE_KEY_SYS_CONFIG) != null) {
            // The shared cache is preferred; the local copy is moved into it once the cache is
            // ready and then dropped.
            configMap = (Map<String, DynamicEntity>)cacheManager.get(CACHE_NAME_SYS_CONFIG, CACHE_KEY_SYS_CONFIG);
        } else if (localCache != null) {
            configMap = localCache;
            if (cacheManager.isInitiated()) {
                cacheManager.put(CACHE_NAME_SYS_CONFIG, CACHE_KEY_SYS_CONFIG, configMap);
                localCache = null; // release memory
            }
        }
        return configMap;
    }

}
