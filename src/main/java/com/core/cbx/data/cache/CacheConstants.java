/*
 * Holds the string names of caches and cache keys used across the cache code; for example,
 * CacheLoaderManager passes ACCESS_OBJECT_CACHE to GenericCacheManager.put when it preloads access
 * objects.
 */
package com.core.cbx.data.cache;

public final class CacheConstants {
    /**
     * The private constructor stops instantiation, so the class only serves as a holder of static
     * constants.
     */
    private CacheConstants(){
        
    }
    /**
     * These values act as Ehcache cache names; GenericCacheManager.put creates a cache with
     * default settings the first time it meets a name it does not know.
     */
    public static final String ACCESS_OBJECT_CACHE = "accessObjectCache";
    public static final String CONDITION_CACHE = "conditionCache";
    public static final String DEFAULT_ACCESS_RULE_CACHE = "defaultAccessRuleCache";
    public static final String ACTION_DISPATCHER_CACHE = "actionDispatcherCache";
    
    public static final String HCL_SSL_CACHE = "hclSslCache";

    public static final String REPORT_DOMAIN_PRIMARY_KEY = "reportDomainPrimaryKey";
    public static final String REPORT_USER_PRIMARY_KEY = "reportUserPrimaryKey";
    public static final String REPORT_ROLE_PRIMARY_KEY = "reportRolePrimaryKey";

    public static final String DOMAIN_GROUP_ACCESS_RULE_CACHE = "domainGroupAccessRuleCache";
    
    public static final String USER_NAVI_MODULES_CACHE = "userNaviModules";
    
    public static final String LSC_RULE_REPOSITORY = "lscRuleRepository";
    
    public static final String PREIMPORT_CLASS_CACHE = "preImportClassCache";
    
    public static final String RELATED_DOC_PROFILE_CACHE = "relatedDocProfileCache";
    
    public static final String CACHE_KEY_DEFAULT_PROFILE = "defaultProfileCache";
    
    /**
     * session cache
     */
    public static final String SESSION_REGISTRY_SESSION_IDS = "sessionRegistrySessionIds";
    public static final String SESSION_REGISTRY_BY_SESSION_ID = "sessionRegistryBySessionId";
    public static final String SESSION_REGISTRY_PRINCIPALS = "sessionRegistryPrincipals";
    public static final String SESSION_REGISTRY_BY_PRINCIPAL = "sessionRegistryByPrincipal";
    
    public static final String APPROVAL_EVENT_HANDLER = "approvalEventHandler";
}
