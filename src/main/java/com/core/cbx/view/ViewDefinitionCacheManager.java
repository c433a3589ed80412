package com.core.cbx.view;

import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;

import org.apache.commons.lang.StringUtils;

/**
 * Cache access for view entities and personalized views.
 */
public final class ViewDefinitionCacheManager {

    /**
     * The constant for viewEntity cache name.
     */
    private static final String VIEW_ENTITY_CACHE_NAME = "viewEntityCache";

    /**
     * The constant for personalizeView cache name.
     */
    private static final String PERSONALIZE_VIEW_CACHE_NAME = "personalizeViewCache";

    /**
     * The LOGGER.
     */
    private static final CNTLogger LOGGER = LogFactory.getLogger(ViewDefinitionCacheManager.class);

    /**
     * The ViewDefinitionCacheManager constructor.
     */
    protected ViewDefinitionCacheManager() {
    }

    /**
     * Get view entity by view name.
     * 
     * @param viewName
     *            the view name
     * @param userId
     *            the user id
     * @return the view entity in the DynamicEntity object
     */
    public static DynamicEntity getViewEntityByName(String viewName, String userId) {
        // Every failure is logged and turned into null, so callers treat a cache error as a cache
        // miss.
        try {
            // A blank name or user returns null before any cache access.
            if (StringUtils.isBlank(viewName) || StringUtils.isBlank(userId)) {
                return null;
            }
            LOGGER.debug("ViewDefinitionCacheManager.getViewEntityByName(): Get view entity from cache by view name: " + viewName);
            // The key is the view name joined directly to the user id, with no separator, so
            // "ab"+"c" and "a"+"bc" share one key.
            return (DynamicEntity) GenericCacheManager.getInstance().get(VIEW_ENTITY_CACHE_NAME, viewName + userId);
        } catch (Exception e) {
            LOGGER.warn("WARN", "Exception occurs: ViewDefinitionCacheManager.getViewEntityByName()", e);
            return null;
        }
    }

    /**
     * Put view entity into cache.
     * 
     * @param viewName
     *            the view name
     * @param userId
     *            the user id
     * @param viewEntity
     *            the view entity
     */
    public static void putViewEntity(String viewName, String userId, DynamicEntity viewEntity) {
        try {
            // Invalid input is ignored without notice, so nothing is cached for it.
            if (StringUtils.isBlank(viewName) || StringUtils.isBlank(userId) || viewEntity == null) {
                return;
            }
            // The key must be built the same way as in getViewEntityByName, or the lookups miss.
            GenericCacheManager.getInstance().put(VIEW_ENTITY_CACHE_NAME, viewName + userId, viewEntity);
            LOGGER.debug("ViewDefinitionCacheManager.putViewEntity(): Put view entity into cache, view name: " + viewName);
        } catch (Exception e) {
            LOGGER.warn("WARN", "Exception occurs: ViewDefinitionCacheManager.putViewEntity()", e);
        }
    }

    /**
     * Get personalize view entity by base view id.
     * 
     * @param baseViewId
     *            the base view id
     * @return the personalize view entity in the DynamicEntity object
     */
    public static DynamicEntity getPersonalizeViewByBaseViewId(String baseViewId) {
        try {
            if (StringUtils.isBlank(baseViewId)) {
                return null;
            }
            LOGGER.debug("ViewDefinitionCacheManager.getPersonalizeViewByBaseViewId(): Get personalize view from cache by base view id: " + baseViewId);
            // Personalized views are keyed by the base view id alone, not by user.
            return (DynamicEntity) GenericCacheManager.getInstance().get(PERSONALIZE_VIEW_CACHE_NAME, baseViewId);
        } catch (Exception e) {
            LOGGER.warn("WARN", "Exception occurs: ViewDefinitionCacheManager.getPersonalizeViewByBaseViewId()", e);
            return null;
        }
    }

    /**
     * Put personalized view data into cache.
     * 
     * @param baseViewId
     *            the base view id
     * @param personalizeView
     *            the personalize view entity in the DynamicEntity object
     */
    public static void putPersonalizeView(String baseViewId, DynamicEntity personalizeView) {
        try {
            // A null view is not stored; clearPersonalizeView is the way to remove an entry.
            if (StringUtils.isBlank(baseViewId) || personalizeView == null) {
                return;
            }
            GenericCacheManager.getInstance().put(PERSONALIZE_VIEW_CACHE_NAME, baseViewId, personalizeView);
            LOGGER.debug("ViewDefinitionCacheManager.putPersonalizeView(): Put personalize view into cache, base view id: " + baseViewId + "; entity name:"
                    + personalizeView.getEntityName());
        } catch (Exception e) {
            // Cache errors are logged and ignored, so the caller continues without the cached
            // copy.
            LOGGER.warn("WARN", "Exceptioin occurs: ViewDefinitionCacheManager.putPersonalizeView()", e);
        }
    }

    /**
     * Clear personalize view cache.
     * 
     * @param baseViewId
     *            the base view id
     */
    public static void clearPersonalizeView(String baseViewId) {
        try {
            if (StringUtils.isBlank(baseViewId)) {
                return;
            }
            // This removes only the personalized entry; view entities cached by name and user
            // stay.
            GenericCacheManager.getInstance().remove(PERSONALIZE_VIEW_CACHE_NAME, baseViewId);
            LOGGER.debug("ViewDefinitionCacheManager.clearPersonalizeView(): Clear personalize view cache by base view id: " + baseViewId);
        } catch (Exception e) {
            LOGGER.warn("WARN", "Exceptioin occurs: ViewDefinitionCacheManager.clearPersonalizeView()", e);
        }
    }

}
