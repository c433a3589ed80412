/*
 * Finds and instantiates the pre-import worker action for a domain and module by building a class
 * name from them and loading it from the classpath. A domain-specific class is tried first, then
 * the root-domain class for the same module. Results for non-root domains, including a marker
 * string when nothing was found, are kept in preImportClassCache so later calls skip class
 * loading.
 */
package com.core.cbx.imp;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.workerAction.AbstractPreImportWorkerAction;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Loader for PreImportWorkerAction classes
 */
public final class PreImportWorkerActionLoader
{
    private static final CNTLogger LOGGER = LogFactory.getLogger(ActionDispatcher.class);

    private static final String PKG_COM_CORE = "com.core.";
    private static final String PKG_COM_CORE_CNT = "com.core.cbx.";
    private static final String PKG_WORKER_ACTION = "workerAction.";
    private static final String ACTION_NAME = "PreImportWorkerAction";
    private static final String ROOT_DOMAIN = "/";
    private static final String NO_CLASS_FOUND = "NO CLASS FOUND";

    private PreImportWorkerActionLoader() {
        // Do nothing
    }
    
    /**
     * Returns null when no class is found, when the lookup throws DataException, or when
     * instantiation fails; only the message of each failure is logged, at debug level.
     * Instantiation goes through newInstance, so the class needs an accessible no-argument
     * constructor.
     */
    public static AbstractPreImportWorkerAction getWorkerAction(String domainId, String moduleId)
    {
        Class<? extends AbstractPreImportWorkerAction> clazz = null;
        try
        {
            clazz = getClassFromClassPath(domainId, moduleId);
        }
        catch (DataException e1)
        {
            LOGGER.debug("Cannot getWorkeAction for domainId = " + domainId + " moduleId= " + moduleId + ": " + e1.getMessage());
        }
        if (clazz == null)
        {
            return null;
        }

        try
        {
            return clazz.newInstance();
        }
        catch (Exception e)
        {
            LOGGER.debug("Cannot create a PreImportWorkerAction: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Domain and module are lower-cased before both the cache key and the class name are built. A
     * cached Class is returned at once and the NO_CLASS_FOUND marker gives null; anything else
     * falls through to a fresh lookup.
     */
    private static Class<? extends AbstractPreImportWorkerAction> getClassFromClassPath(String domainId, String moduleId) throws DataException
    {
        String domainIdLower = StringUtils.lowerCase(domainId);
        String moduleIdLower = StringUtils.lowerCase(moduleId);

        GenericCacheManager cacheManager = GenericCacheManager.getInstance();
        String cacheKey = cacheManager.generateCacheKey(domainIdLower, moduleIdLower);
        Object cacheResult = cacheManager.get("preImportClassCache", cacheKey);
        if (cacheResult instanceof Class)
        {
            return (Class<? extends AbstractPreImportWorkerAction>) cacheResult;
        }
        else
        {
            if(cacheResult instanceof String)
            {
                if (StringUtils.equals(NO_CLASS_FOUND, (String) cacheResult))
                {
                    return null;
                }
            }
        }

        // Root domain "/" maps to com.core.cbx. and other domains to com.core.<domain>.; an empty
        // module adds no segment. Example: domain "Demo" and module "Item" give
        // com.core.demo.item.workerAction.PreImportWorkerAction.
        String strActionClass = new StringBuilder().append(StringUtils.equals(domainIdLower, ROOT_DOMAIN) ? PKG_COM_CORE_CNT : PKG_COM_CORE + domainIdLower + '.')
                .append(StringUtils.isEmpty(moduleIdLower) ? "" : moduleIdLower + '.').append(PKG_WORKER_ACTION).append(ACTION_NAME).toString();
        LOGGER.info("In Dev mode (sys.mode=dev), load the action class dynamically: " + strActionClass);
        Class<? extends AbstractPreImportWorkerAction> result = getClass(strActionClass);
        // Root-domain results are returned without being stored in the cache.
        if (StringUtils.equals(domainIdLower, ROOT_DOMAIN))
        {
            return result;
        }
        else
        {
            if (result == null)
            {
                // Falls back to the root class, for example
                // com.core.cbx.item.workerAction.PreImportWorkerAction, and caches the outcome
                // under the domain's own key.
                result = getClassFromClassPath(ROOT_DOMAIN, moduleId);
                cacheManager.put("preImportClassCache", cacheKey, result == null ? NO_CLASS_FOUND : result);
                return result;
            }
            else
            {
                cacheManager.put("preImportClassCache", cacheKey, result == null ? NO_CLASS_FOUND : result);
                return result;
            }
        }
    }
    
    /**
     * A blank name, or a class missing from the classpath, gives null instead of an exception.
     */
    private static Class<? extends AbstractPreImportWorkerAction> getClass(String className)
    {
        if (StringUtils.isBlank(className))
        {
            return null;
        }
        try
        {
            return (Class<? extends AbstractPreImportWorkerAction>) ClassUtils.getClass(className);
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }
}
