/*
 * Warms caches at startup by loading the latest versions of Condition, AccessObject and Hcl
 * entities and passing each one on to be cached. The init method does this work only once the
 * shared GenericCacheManager has been initiated, so GenericCacheManager.init must run first;
 * otherwise init silently does nothing. Preloading runs in a fixed order: conditions, then access
 * objects, then Hcl definitions.
 */
package com.core.cbx.data.cache;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.acl.AclHelper;
import com.core.cbx.security.condition.ConditionService;
import com.core.cbx.util.HclUtil;

import java.util.List;

public final class CacheLoaderManager {

    private final GenericCacheManager cacheManager;
    private static CacheLoaderManager instance = null;

    private CacheLoaderManager() throws DataException {
        this.cacheManager = GenericCacheManager.getInstance();
    }

    /**
     * Builds the instance on the first call; the constructor captures the GenericCacheManager
     * singleton that all preloading writes through.
     */
    public static CacheLoaderManager getInstance() throws DataException {
        if (instance == null) {
            instance = new CacheLoaderManager();
        }
        return instance;
    }

    public void init() throws DataException {
        // Skipping preloading when the manager is not initiated avoids lookups whose results
        // GenericCacheManager.put would discard anyway.
        if (cacheManager.isInitiated()) {
            preloadConditionCache();  
            // preload AccessObject
            preloadDefaultAccessObjRelatedCache();
            preloadHclDefCache();
        }
    }
    
    private void preloadHclDefCache() throws DataException {
        Criterion criterion = new Criterion("Hcl");
        criterion.addRestriction(Restriction.eq("isLatest", true));
        List<DynamicEntity> hclEntities = DynamicEntityModel.findEntities(criterion, true);
        for (DynamicEntity hclEntity : hclEntities) {
            HclUtil.createHclDefCache(hclEntity);
        }
    }

    private void preloadConditionCache() throws DataException  {
        
        Criterion criterion = new Criterion("Condition");
        criterion.addRestriction(Restriction.eq("isLatest", true));
        List<DynamicEntity> result = DynamicEntityModel.findEntities(criterion, true);
        for (DynamicEntity conditionEnt : result) {
            ConditionService.getInstance().loadConditionByEntity(conditionEnt);
        }
    }
    
    private void preloadDefaultAccessObjRelatedCache() throws DataException {
        
        Criterion criterion = new Criterion("AccessObject");
        criterion.addRestriction(Restriction.eq("isLatest", true));
        List<DynamicEntity> result = DynamicEntityModel.findEntities(criterion, false);
        for (DynamicEntity accessObjEnt : result) {
            // The returned rule is discarded; the call is made for its own work, not for a value
            // used here.
            AclHelper.getDefaultAccessObjRule(accessObjEnt.getId(), (String)accessObjEnt.get("domainId")); 
            
            // Joins objectId, objectType, objectVersion and domainId with "::", so ("A", "B", 2,
            // "D") becomes "A::B::2::D"; objectVersion must be a Long, or the cast throws
            // ClassCastException.
            String cacheKey = cacheManager.generateCacheKey(accessObjEnt.get("objectId"), 
                    accessObjEnt.get("objectType"), 
                    ((Long)accessObjEnt.get("objectVersion")).intValue(), 
                    accessObjEnt.get("domainId"));
            // Maps the object's identity key to the AccessObject entity id, so later lookups can
            // find the id without querying.
            cacheManager.put(CacheConstants.ACCESS_OBJECT_CACHE, cacheKey, accessObjEnt.getId());
                
        }
    }
}
