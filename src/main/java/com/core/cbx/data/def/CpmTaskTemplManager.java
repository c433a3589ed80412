/*
 * Cached lookup of task template entities keyed by domain id and task id, stored in one named
 * region of GenericCacheManager. getCpmTaskTempl tries the cache, then queries CpmTaskTempl by
 * both ids. If nothing is found, it creates a new entity holding just those ids. Whatever it ends
 * with is cached, so later calls return that same object. getCpmTaskTemplField searches that
 * template's field children. putCpmTaskTemplIntoCache rebuilds the key from the entity's own
 * domainId and taskId, which must match the ids used for lookup. removeCpmTaskTemplFromCache
 * evicts one entry so the next get reloads it.
 */
package com.core.cbx.data.def;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public final class CpmTaskTemplManager
{
    /**
     * Cache region name shared by the get, put and remove methods below.
     */
    public static final String KEY_CPM_TASK_TEMPL_CACHE = "cpmTaskTemplCache";
    
    private CpmTaskTemplManager()
    {
    }
           
    public static DynamicEntity getCpmTaskTempl(String domainId, String taskId) throws DataException
    {
        GenericCacheManager cacheManager = GenericCacheManager.getInstance();
        String cacheKey = cacheManager.generateCacheKey(domainId, taskId);
        DynamicEntity entity = null;
                
        entity = (DynamicEntity)cacheManager.get(KEY_CPM_TASK_TEMPL_CACHE, cacheKey);
        if (entity != null)
        {
            return entity;
        }
        else
        {
            Criterion criterion = new Criterion("CpmTaskTempl");
            criterion.addRestriction(Restriction.eq("domainId", domainId));
            criterion.addRestriction(Restriction.eq("taskId", taskId));
            
            entity = DynamicEntityModel.findUniqueBy(criterion, true);        
        }
        
        if (entity == null)
        {
            // A template absent from storage is replaced by a new entity with only the two ids
            // set; caching it means repeat lookups for that pair skip the query until the entry is
            // removed.
            entity = DynamicEntityModel.createDynamicEntity("CpmTaskTempl");
            entity.put("domainId", domainId);
            entity.put("taskId", taskId);
            
        }
        
        
        putCpmTaskTemplIntoCache(entity);
                
        return entity;
    }
    
    /**
     * Scans the template's cpmTaskTemplFields in order and returns the first whose fieldId equals
     * the argument, or null. The comparison is null-safe, so a null fieldId matches a child whose
     * fieldId is null.
     */
    public static DynamicEntity getCpmTaskTemplField(String domainId, String taskId, String fieldId) throws DataException
    {
        DynamicEntity cpmTaskTempl = getCpmTaskTempl(domainId, taskId);
        Collection<? extends DynamicEntity> cpmTaskTemplItems = null;
        DynamicEntity entityItem = null;
        
        if (cpmTaskTempl != null)
        {
            cpmTaskTemplItems = cpmTaskTempl.getEntityCollection("cpmTaskTemplFields");
            if (cpmTaskTemplItems != null)
            {
                for (DynamicEntity cpmTaskTemplField:cpmTaskTemplItems)
                {
                    if (StringUtils.equals(fieldId, cpmTaskTemplField.getString("fieldId")))
                    {
                        entityItem = cpmTaskTemplField;
                        break;
                    }
                }
            }
        }
        
        return entityItem;
    }
    
    /**
     * Null input is ignored. Otherwise the key comes from the entity's stored domainId and taskId,
     * so an entity whose ids were changed is cached under the new pair.
     */
    public static void putCpmTaskTemplIntoCache(DynamicEntity cpmTaskTempl) throws DataException
    {
        if (cpmTaskTempl == null)
        {
            return;
        }
        
        String domainId = cpmTaskTempl.getString("domainId");
        String taskId = cpmTaskTempl.getString("taskId");
         
        GenericCacheManager genericCacheManager = GenericCacheManager.getInstance();
        String key = genericCacheManager.generateCacheKey(domainId, taskId);
        genericCacheManager.put(KEY_CPM_TASK_TEMPL_CACHE, key, cpmTaskTempl);
    }
    
    /**
     * Evicts the entry for this pair so the next getCpmTaskTempl queries storage again.
     */
    public static void removeCpmTaskTemplFromCache(String domainId, String taskId) throws DataException
    {
        GenericCacheManager genericCacheManager = GenericCacheManager.getInstance();
        String key = genericCacheManager.generateCacheKey(domainId, taskId);
        genericCacheManager.remove(KEY_CPM_TASK_TEMPL_CACHE, key);
    }
}
