/*
 * Loads system messages into a map keyed first by message id and then by locale string, and
 * answers lookups with a locale fallback. miniInit builds the map from a bundled properties
 * resource, while init builds it from the stored SystemMessage entities. Both hand the map to
 * putAllMessagesIntoCache, which uses the shared GenericCacheManager when it is initiated and
 * otherwise parks the map in localCache. getAllMessages later moves a parked map into the cache
 * once the cache manager is up. getMessage falls back to returning the id itself whenever no
 * usable text is found.
 */
package com.core.cbx.resource.service;

import com.core.cbx.conf.exception.ConfigException;
import com.core.cbx.conf.exception.ConfigExceptionHandler;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.logging.LogFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;

/**
 * One shared instance holds the parked map and both load flags, so every caller sees the same
 * message set.
 */
public final class SystemMessageManager {
    private static final String ATT_MESSAGE_TYPE_FATAL = "fatal";
    private static final String CACHE_NAME_SYS_MESSAGE = "systemMessageCache";
    private static final String CACHE_KEY_SYS_MESSAGE = "systemMessageCacheKey";

    private static final String MINI_MESSAGE_RESOURCE = "MiniSystemMessage.properties";

    private static SystemMessageManager instance;
    /**
     * Holds the message map only while GenericCacheManager is not initiated; getAllMessages nulls
     * it after copying it into the cache.
     */
    private Map<String, Map<String, DynamicEntity>> localCache;
    /**
     * Each load flag is set only after its load and store step finished without an exception.
     */
    private boolean initialized = false;
    private boolean miniInitialized;

    private SystemMessageManager() {
    }

    /**
     * Creates the instance on first call and returns that same object afterwards.
     */
    public static SystemMessageManager getInstance() {
        if (instance == null) {
            instance = new SystemMessageManager();
        }

        return instance;
    }

    /**
     * Each property key becomes one message whose locale is Locale.ENGLISH.toString() ("en") and
     * whose type is fatal. Any failure, including reading the resource, is rethrown through
     * ConfigExceptionHandler, and miniInitialized then stays false.
     */
    public void miniInit() throws ConfigException {
        try {
            Map<String, Map<String, DynamicEntity>> messageMap = new HashMap<String, Map<String, DynamicEntity>>();

            InputStream in = SystemMessageManager.class.getClassLoader()
                    .getResourceAsStream(MINI_MESSAGE_RESOURCE);
            Properties properties = new Properties();
            properties.load(in);
            if (CollectionUtils.isNotEmpty(properties.keySet())) {
                for (Object key : properties.keySet()) {
                    String messageId = (String) key;
                    String message = properties.getProperty(messageId);

                    // Builds an in-memory SystemMessage entity at version 1 so lookups can read it
                    // the same way as a stored entity.
                    DynamicEntity systemMessage = new DynamicEntityImp("SystemMessage", 1);
                    systemMessage.put("messageId", messageId);
                    systemMessage.put("message", message);
                    systemMessage.put("locale", Locale.ENGLISH.toString());
                    systemMessage.put("type", ATT_MESSAGE_TYPE_FATAL);
                    Map<String, DynamicEntity> messageLocaleMap = messageMap.get(messageId);
                    if (messageLocaleMap == null) {
                        messageLocaleMap = new HashMap<String, DynamicEntity>();
                    }
                    messageLocaleMap.put(Locale.ENGLISH.toString(), systemMessage);
                    messageMap.put(messageId, messageLocaleMap);
                }
            }

            // Only the "en" entry exists per id here, so getEntityByLocale reaches these texts
            // through its final English fallback for other locales.
            putAllMessagesIntoCache(messageMap);
            this.miniInitialized = true;
        } catch (Exception e) {
            throw ConfigExceptionHandler.getInstance().handle(e);
        }
    }

    /**
     * Reads every SystemMessage entity at the latest entity version and groups them by messageId,
     * then by their stored locale string. If two entities share an id and locale, the later one in
     * the result list wins.
     */
    public void init() throws ConfigException {
        try {
            String entityName = "SystemMessage";
            Integer entityVersion = EntityDefManager.getLatestEntityVersion(entityName);
            Criterion criterion = new Criterion(entityName, entityVersion);
            List<DynamicEntity> systemMessages = DynamicEntityModel.findEntities(criterion, false);

            Map<String, Map<String, DynamicEntity>> messageMap = new HashMap<String, Map<String, DynamicEntity>>();
            for (DynamicEntity systemMessage : systemMessages) {
                String messageId = (String) systemMessage.get("messageId");
                Map<String, DynamicEntity> messageLocaleMap = messageMap.get(messageId);
                if (messageLocaleMap == null) {
                    messageLocaleMap = new HashMap<String, DynamicEntity>();
                }
                String locale = (String) systemMessage.get("locale");
                messageLocaleMap.put(locale, systemMessage);
                messageMap.put(messageId, messageLocaleMap);
            }

            putAllMessagesIntoCache(messageMap);
            this.initialized = true;
        } catch (Exception e) {
            throw ConfigExceptionHandler.getInstance().handle(e);
        }
    }

    /**
     * Falls back to the id when the map has no entry for it, when no locale entry matches, or when
     * the matched message is null or empty. For example, getMessage("X", "fr") with only an "en"
     * entry returns the "en" text through getEntityByLocale's fallback.
     */
    public String getMessage(String messageId, String locale) {
        String result = messageId;
        Map<String, Map<String, DynamicEntity>> messageMap = getAllMessages();
        if (messageMap != null) {
            Map<String, DynamicEntity> messageLocaleMap = messageMap.get(messageId);
            if (messageLocaleMap != null) {
                DynamicEntity messageEntity = getEntityByLocale(messageLocaleMap, locale);
                if (messageEntity != null && StringUtils.isNotEmpty((String) messageEntity.get("message"))) {
                    result = (String) messageEntity.get("message");
                }
            }
        }

        return result;
    }

    /**
     * Tries increasingly general keys and then English defaults. For "fr_CA" it tries "fr_CA_",
     * "fr_CA" and "fr", then "en_US" and finally "en". A null locale string parses to null and is
     * treated as English. An unparsable string is logged, and only the English defaults are tried.
     */
    private DynamicEntity getEntityByLocale(Map<String, DynamicEntity> entityMap, String localeString) {
        DynamicEntity result = null;
        if (MapUtils.isEmpty(entityMap)) {
            return result;
        }

        try {
            Locale locale = LocaleUtils.toLocale(localeString);
            if (locale == null) {
                locale = Locale.ENGLISH;
            }

            if (entityMap.get(locale.getLanguage() + "_" + locale.getCountry()
                    + "_" + locale.getVariant()) != null) {
                result = entityMap.get(locale.getLanguage() + "_" + locale.getCountry()
                        + "_" + locale.getVariant());
            } else if (entityMap
                    .get(locale.getLanguage() + "_" + locale.getCountry()) != null) {
                result = entityMap.get(locale.getLanguage() + "_" + locale.getCountry());
            } else if (entityMap.get(locale.getLanguage()) != null) {
                result = entityMap.get(locale.getLanguage());
            }
        } catch (IllegalArgumentException e) {
            LogFactory.getLogger(SystemMessageManager.class)
                    .info("The locale is invalid=" + localeString);
        }

        // Reached both after a failed parse and when no key built from the parsed locale matched.
        if (result == null) {
            if (entityMap.get(Locale.US.toString()) != null) {
                result = entityMap.get(Locale.US.toString());
            } else if (entityMap.get(Locale.ENGLISH.toString()) != null) {
                result = entityMap.get(Locale.ENGLISH.toString());
            }
        }

        return result;
    }

    /**
     * Replaces localCache outright when the cache manager is not initiated. Otherwise the map is
     * stored under the fixed cache name and key.
     */
    private void putAllMessagesIntoCache(Map<String, Map<String, DynamicEntity>> messageMap) throws DataException {
        GenericCacheManager cacheManager = GenericCacheManager.getInstance();
        if (cacheManager.isInitiated()) {
            cacheManager.put(CACHE_NAME_SYS_MESSAGE, CACHE_KEY_SYS_MESSAGE, messageMap);
        } else {
            localCache = messageMap;
        }
    }

    /**
     * Returns an empty map when nothing has been loaded. A DataException is logged, and the map
     * reached so far is returned instead of failing the lookup.
     */
    private Map<String, Map<String, DynamicEntity>> getAllMessages() {
        Map<String, Map<String, DynamicEntity>> messageMap = new HashMap<String, Map<String, DynamicEntity>>();
        try {
            GenericCacheManager cacheManager = GenericCacheManager.getInstance();
            if (cacheManager.isInitiated() && cacheManager.get(CACHE_NAME_SYS_MESSAGE, CACHE_KEY_SYS_MESSAGE) != null) {
                messageMap = (Map<String, Map<String, DynamicEntity>>) cacheManager.get(CACHE_NAME_SYS_MESSAGE, CACHE_KEY_SYS_MESSAGE);
            } else {
                if (localCache != null) {
                    messageMap = localCache;
                    // Moves the map parked before the cache manager started into the cache on
                    // first use afterwards, so later reads take the first branch.
                    if (cacheManager.isInitiated()) {
                        //put the system messages into cache
                        cacheManager.put(CACHE_NAME_SYS_MESSAGE, CACHE_KEY_SYS_MESSAGE, messageMap);
                        //clear the local cache
                        localCache = null;
                    }
                }
            }
        } catch (DataException e) {
            LogFactory.getLogger(SystemMessageManager.class).warn(
                    "", "Fail to get the all labels from CacheManager!", e);
        }
        return messageMap;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public boolean isMiniInitialized() {
        return this.miniInitialized;
    }
}
