/*
 * Wraps one Ehcache CacheManager behind a lazily created singleton, building its configuration
 * from the cbxEhcache.xml classpath resource plus one cache per main entity name, each cloned from
 * the DynamicEntity template. Outside dev mode, and unless system.disableDistributedCache is true,
 * it adds RMI peer provider, peer listener, replicator and bootstrap loader factories from system
 * configuration values. The init method must succeed before put, get and remove do anything; until
 * then they log and return, and get returns null. The initiated flag is shared by every operation
 * and is cleared again by shutdownCacheManager.
 */
package com.core.cbx.data.cache;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.exception.FatalDataException;

import java.io.InputStream;
import java.util.Properties;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.config.FactoryConfiguration;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public final class GenericCacheManager {
    /**
     * When this system property reads as true through BooleanUtils.toBoolean (for example "true",
     * "yes" or "on"), init returns without creating a cache manager, and every put, get and remove
     * becomes a logged no-op.
     */
    public static final String SYS_PROP_DISABLE_CACHE = "system.disableCache";
    /**
     * When this property is true, neither the entity caches nor the cache manager get RMI
     * replication, even outside dev mode.
     */
    public static final String SYS_PROP_DISABLE_DISTRIBUTED_CACHE = "system.disableDistributedCache";

    private static final String configurationPath = "cbxEhcache.xml";

    private static final String CACHE_KEY_SEPARATOR = "::";

    private static final String KEY_SYS_MODE = "sys.mode";
    private static final String SYS_MODE_DEV = "dev";

    private static final String KEY_PEER_PROVIDER_PROP = "resource.cache.cacheManagerPeerProviderFactory.properties";
    private static final String KEY_PEER_LISTENER_PROP = "resource.cache.cacheManagerPeerListenerFactory.properties";
    private static final String KEY_EVENT_LISTENER_PROP = "resource.cache.cacheEventListenerFactory.properties";
    private static final String KEY_CACHE_LOADER_PROP = "resource.cache.bootstrapCacheLoaderFactory.properties";
    /**
     * Config key for the separator passed to each factory's setPropertySeparator; a blank value
     * falls back to a comma.
     */
    private static final String KEY_PROPERTY_SEPARATOR = "resource.cache.propertySeparator";

    /**
     * The four RMI factory class names, used for peer discovery, peer listening, replication and
     * bootstrap loading.
     */
    private static final String CLASS_NAME_PEER_PROVIDER_FTY = "net.sf.ehcache.distribution.RMICacheManagerPeerProviderFactory";
    private static final String CLASS_NAME_PEER_LISTENER_FTY = "net.sf.ehcache.distribution.RMICacheManagerPeerListenerFactory";
    private static final String CLASS_NAME_REPLICATOR_FTY = "net.sf.ehcache.distribution.RMICacheReplicatorFactory";
    private static final String CLASS_CACHE_LOADER_FTY = "net.sf.ehcache.distribution.RMIBootstrapCacheLoaderFactory";

    /**
     * Stays null until init succeeds, so cacheExists, which uses it directly, must only be called
     * after init.
     */
    private CacheManager ehCacheManager = null;
    /**
     * Guards every cache operation.
     */
    private boolean initiated;
    private String propertySeparator;
    private final CNTLogger logger = LogFactory.getLogger(getClass());

    /**
     * Protected so that instances come from getInstance; construction does no configuration, which
     * is left to init.
     */
    protected GenericCacheManager() {

    }

    public void init(Properties properties) throws DataException {
        try {
            // Once init has succeeded, further calls return at once.
            if (this.initiated) {
                return;
            }
            String isCacheDisabled = System.getProperty(SYS_PROP_DISABLE_CACHE);
            if (BooleanUtils.toBoolean(isCacheDisabled)) {
                logger.info("System property: " + SYS_PROP_DISABLE_CACHE + " = " + isCacheDisabled
                        + ", not to initiate cache manager");
                return;
            }
            this.propertySeparator = SystemConfigManager.getInstance().getConfigValue(KEY_PROPERTY_SEPARATOR, "/");
            if (StringUtils.isBlank(this.propertySeparator)) {
                this.propertySeparator = ",";
            }
            // Loaded through the class loader, so cbxEhcache.xml must sit at the classpath root;
            // any exception from here to create is rethrown as FatalDataException with code
            // 000011.
            InputStream in = GenericCacheManager.class.getClassLoader().getResourceAsStream(configurationPath);
            Configuration config = ConfigurationFactory.parseConfiguration(in);
            // Entity caches and manager factories are added to the Configuration before create,
            // because Ehcache builds its caches from the configuration at creation time.
            initEntityCacheConfiguration(config);

            if (!isDevMode()) { // enable distribution cache in production
                
                if (!isDistributedCacheEnabled()) {
                    logger.info("System property: " + SYS_PROP_DISABLE_DISTRIBUTED_CACHE + " = false, not to initiate distributed cache manager");
                } else {
                    addDistributedCacheConfigurations(config);
                }
            } else {
                logger.info("In DEV mode, not to enable distributed cache.");
            }
            ehCacheManager = CacheManager.create(config);
            // Set only after the manager is built, so if any earlier step throws, all operations
            // stay no-ops and a later init can retry.
            initiated = true;
        } catch (Exception e) {
            throw new FatalDataException("000011", "Failed to initiate the generic cache manager", e);
        }
    }

    private boolean isDevMode() {
        // Compares sys.mode with "dev", ignoring case; a null value or any other value counts as
        // production, which turns distribution on.
        return StringUtils.equalsIgnoreCase(SystemConfigManager.getInstance().getConfigValue(KEY_SYS_MODE, "/"),
                SYS_MODE_DEV);
    }
    
    private boolean isDistributedCacheEnabled() {
        // An unset property means distribution is enabled, since BooleanUtils.toBoolean(null) is
        // false.
        String isDistributedCacheDisabled = System.getProperty(SYS_PROP_DISABLE_DISTRIBUTED_CACHE);
        return !BooleanUtils.toBoolean(isDistributedCacheDisabled);
    }

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile GenericCacheManager INSTANCE;

    /**
     * Checks once without the lock for the fast path and again inside it, so two racing first
     * callers still create only one instance; the result is not initiated until init is called.
     */
    public static GenericCacheManager getInstance() throws DataException {
        if (INSTANCE == null) {
            synchronized (GenericCacheManager.class) {

                if (INSTANCE == null) {
                    INSTANCE = new GenericCacheManager();

                }

            }
        }
        return INSTANCE;
    }

    public void put(String cacheName, String key, Object value) throws DataException {
        if (!initiated) {
            logger.info("Cache Manager is not initiated!");
            return;
        }
        try {
            Element element = new Element(key, value);
            Cache cache = getCache(cacheName);
            // Unknown cache names are created on demand with Ehcache's default cache settings, so
            // a put does not fail just because the named cache was never set up.
            if (cache == null) {
                getEhCacheManager().addCache(cacheName);
                cache = getCache(cacheName);
            }
            cache.put(element);
        } catch (Throwable t) {
            logger.error("000014", "Failed to put object into cache", t);
        }
    }

    public void remove(String cacheName, String key) throws DataException {
        if (!initiated) {
            logger.info("Cache Manager is not initiated!");
            return;
        }
        try {
            Cache cache = getCache(cacheName);
            // A missing cache is ignored, so removing a key from a cache that was never created is
            // a no-op.
            if (cache != null) {
                cache.remove(key);
            }
        } catch (Throwable t) {
            logger.error("000014", "Failed to remove object from cache. Cache Name: " + cacheName + ",Key: " + key, t);
        }
    }
    
    public void remove(String cacheName) throws DataException {
        if (!initiated) {
            logger.info("Cache Manager is not initiated!");
            return;
        }
        try {
            Cache cache = getCache(cacheName);
            if (cache != null) {
                // Empties the cache but leaves it registered with the manager.
                cache.removeAll();
            }
        } catch (Throwable t) {
            logger.error("000014", "Failed to remove object from cache. Cache Name: " + cacheName, t);
        }
    }

    /**
     * Returns null in three cases the caller cannot tell apart: the manager is not initiated, the
     * cache or key is absent, or the lookup throws.
     */
    public Object get(String cacheName, String key) throws DataException {
        if (!initiated) {
            logger.info("Cache Manager is not initiated!");
            return null;
        }
        Object returnObj = null;
        try {
            Cache cache = getCache(cacheName);
            if (cache != null) {
                Element elemenent = cache.get(key);
                if (elemenent != null) {
                    returnObj = elemenent.getObjectValue();
                }
            }
            return returnObj;
        } catch (Throwable t) {
            logger.error("000014",
                    "Error occurred when lookup object from cache. Cache Name: " + cacheName + ",Key: " + key, t);
            return null;
        }
    }

    public boolean cacheExists(String cacheName) {
        // Reports whether the named cache is registered, including caches that put added on
        // demand.
        return getEhCacheManager().cacheExists(cacheName);
    }

    public void shutdownCacheManager() {
        // Clearing the flag after shutdown lets a later init run again and build a new manager.
        if (this.initiated && getEhCacheManager() != null) {
            getEhCacheManager().shutdown();
            this.initiated = false;
        }
    }

    /**
     * Joins the string form of each key with "::", so ("A", 3, null) gives "A::3::null"; with no
     * keys the result is an empty string.
     */
    public String generateCacheKey(Object... keys) {
        String result = "";
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) {
                result += CACHE_KEY_SEPARATOR;
            }
            result += keys[i];
        }
        return result;
    }

    private Cache getCache(String cacheName) {
        return getEhCacheManager().getCache(cacheName);
    }

    private void initEntityCacheConfiguration(Configuration config) throws DataException {
        // The cache configured under the DynamicEntity class name in cbxEhcache.xml is the
        // template; without it, entity names are only logged and no entity caches are added.
        CacheConfiguration entityConfig = config.getCacheConfigurations().get(DynamicEntity.class.getName());
        for (String cacheName : EntityDefManager.getDistinctMainEntityNames()) {
            logger.info("Add entity cache: " + cacheName);
            if (entityConfig != null) {
                // Each entity gets its own clone renamed to the entity name, so all entity caches
                // share settings but hold separate data.
                CacheConfiguration cacheConfig = entityConfig.clone();
                cacheConfig.setName(cacheName);
                config.addCache(cacheConfig);

                // The same dev-mode and property checks as in init decide whether each cloned
                // cache gets replication and bootstrap factories.
                if (isDistributedCacheEnabled() && !isDevMode()) { // enable distribution
                    logger.info("Enable distributed cache for entity : " + cacheName);
                    addDistributedCacheConfig(cacheConfig);
                }
            }
        }
    }

    private void addDistributedCacheConfigurations(Configuration config) throws DataException {
        String peerProviderProp = SystemConfigManager.getInstance().getConfigValue(KEY_PEER_PROVIDER_PROP, "/");
        // With no peer provider properties, neither a peer provider nor a peer listener is added,
        // even though entity caches may already carry replicator factories.
        if (StringUtils.isBlank(peerProviderProp)) {
            return;
        }
        logger.debug("peerProviderProp: " + peerProviderProp);
        FactoryConfiguration factoryConfig = new FactoryConfiguration();
        factoryConfig.setClass(CLASS_NAME_PEER_PROVIDER_FTY);
        factoryConfig.setProperties(peerProviderProp);
        factoryConfig.setPropertySeparator(propertySeparator);
        config.addCacheManagerPeerProviderFactory(factoryConfig);

        FactoryConfiguration peerListenerConfig = new FactoryConfiguration();
        // The listener factory is always added once a provider exists; when its property is blank
        // it is added without properties.
        peerListenerConfig.setClass(CLASS_NAME_PEER_LISTENER_FTY);

        String peerListenerProp = SystemConfigManager.getInstance().getConfigValue(KEY_PEER_LISTENER_PROP, "/");
        if (!StringUtils.isBlank(peerListenerProp)) {
            logger.debug("peerListenerProp: " + peerListenerProp);
            peerListenerConfig.setProperties(peerListenerProp);
            peerListenerConfig.setPropertySeparator(propertySeparator);
        }
        config.addCacheManagerPeerListenerFactory(peerListenerConfig);
    }

    private void addDistributedCacheConfig(CacheConfiguration cacheConfiguration) throws DataException {

        // The replicator factory lets changes to this cache reach peer nodes.
        CacheConfiguration.CacheEventListenerFactoryConfiguration cacheEventListenerFactoryConfig = new CacheConfiguration.CacheEventListenerFactoryConfiguration();
        cacheEventListenerFactoryConfig.setClass(CLASS_NAME_REPLICATOR_FTY);
        String eventListenerProp = SystemConfigManager.getInstance().getConfigValue(KEY_EVENT_LISTENER_PROP, "/");
        if (!StringUtils.isBlank(eventListenerProp)) {
            logger.debug("eventListenerProp: " + eventListenerProp);

            cacheEventListenerFactoryConfig.setProperties(eventListenerProp);
            cacheEventListenerFactoryConfig.setPropertySeparator(propertySeparator);
        }
        cacheConfiguration.addCacheEventListenerFactory(cacheEventListenerFactoryConfig);

        // The bootstrap loader lets a newly started node fill this cache from its peers.
        CacheConfiguration.BootstrapCacheLoaderFactoryConfiguration bootstrapCacheLoaderFactoryConfig = new CacheConfiguration.BootstrapCacheLoaderFactoryConfiguration();
        bootstrapCacheLoaderFactoryConfig.setClass(CLASS_CACHE_LOADER_FTY);
        String cacheLoaderProp = SystemConfigManager.getInstance().getConfigValue(KEY_CACHE_LOADER_PROP, "/");
        if (!StringUtils.isBlank(cacheLoaderProp)) {
            logger.debug("cacheLoaderProp: " + cacheLoaderProp);
            bootstrapCacheLoaderFactoryConfig.setProperties(cacheLoaderProp);
            bootstrapCacheLoaderFactoryConfig.setPropertySeparator(propertySeparator);
        }
        cacheConfiguration.addBootstrapCacheLoaderFactory(bootstrapCacheLoaderFactoryConfig);

    }

    public boolean isInitiated() {
        return initiated;
    }

    /**
     * Used by every cache operation; returns null until init succeeds.
     */
    protected CacheManager getEhCacheManager() {
        return this.ehCacheManager;
    }
}
