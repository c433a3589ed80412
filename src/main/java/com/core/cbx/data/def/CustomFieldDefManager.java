/*
 * Cached lookup of the custom field definition for one entity within a domain. The definition is
 * keyed by domain id and the applyToEntity name in a named GenericCacheManager region.
 * getCustomFieldDef reads the cache, then queries CustFieldDef. If that finds nothing, it creates
 * a new entity holding only the two keys. The result is cached in every case.
 * getCustomFieldDefItem picks one custFieldDefItem child by fieldId. getCustomFieldDefItemAttr
 * reads one attribute value from that child's fieldAttributes. The put and remove methods keep the
 * cache consistent: put derives its key from the entity's own fields, and remove evicts so the
 * next get reloads.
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

public final class CustomFieldDefManager
{
    /**
     * Cache region name used by the get, put and remove methods below.
     */
    public static final String KEY_CUSTOM_FIELD_DEF_CACHE = "customFieldDefCache";
    
    private CustomFieldDefManager()
    {
    }
    
         
    public static DynamicEntity getCustomFieldDef(String domainId, String entityName) throws DataException
    {
        GenericCacheManager cacheManager = GenericCacheManager.getInstance();
        // The same generateCacheKey call is used in put and remove, so all three methods address
        // the same entry for a given domain and entity name.
        String cacheKey = cacheManager.generateCacheKey(domainId, entityName);
        DynamicEntity entity = null;
                
        entity = (DynamicEntity)cacheManager.get(KEY_CUSTOM_FIELD_DEF_CACHE, cacheKey);
        if (entity != null)
        {
            return entity;
        }
        else
        {
            Criterion criterion = new Criterion("CustFieldDef");
            criterion.addRestriction(Restriction.eq("domainId", domainId));
            criterion.addRestriction(Restriction.eq("applyToEntity", entityName));
            
            entity = DynamicEntityModel.findUniqueBy(criterion, true);        
        }
        
        // With no stored definition, a new entity carrying only domainId and applyToEntity is
        // created and cached. Callers therefore get an entity with no items rather than null, and
        // the query is not repeated until the entry is removed.
        if (entity == null)
        {
            entity = DynamicEntityModel.createDynamicEntity("CustFieldDef");
            entity.put("domainId", domainId);
            entity.put("applyToEntity", entityName);
            
        }
        
        
        putCustomFieldDefIntoCache(entity);
                
        return entity;
    }
    
    /**
     * Linear scan of custFieldDefItem children that returns the first with a matching fieldId, or
     * null when there is no match or no children.
     */
    public static DynamicEntity getCustomFieldDefItem(String domainId, String entityName, String fieldId) throws DataException
    {
        DynamicEntity custFieldDef = getCustomFieldDef(domainId, entityName);
        Collection<? extends DynamicEntity> custFieldDefItems = null;
        DynamicEntity entityItem = null;
        
        if (custFieldDef != null)
        {
            custFieldDefItems = custFieldDef.getEntityCollection("custFieldDefItem");
            if (custFieldDefItems != null)
            {
                for (DynamicEntity custFieldDefItem:custFieldDefItems)
                {
                    // StringUtils.equals is null-safe, so a null fieldId matches a child whose
                    // fieldId is also null.
                    if (StringUtils.equals(fieldId, custFieldDefItem.getString("fieldId")))
                    {
                        entityItem = custFieldDefItem;
                        break;
                    }
                }
            }
        }
        
        return entityItem;
    }
    
    
    public static void putCustomFieldDefIntoCache(DynamicEntity customFieldDef) throws DataException
    {
        if (customFieldDef == null)
        {
            return;
        }
        
        // The key is taken from the entity itself, so it must carry the same domainId and
        // applyToEntity values that callers later pass to getCustomFieldDef.
        String domainId = customFieldDef.getString("domainId");
        String entityName = customFieldDef.getString("applyToEntity");
         
        GenericCacheManager genericCacheManager = GenericCacheManager.getInstance();
        String key = genericCacheManager.generateCacheKey(domainId, entityName);
        genericCacheManager.put(KEY_CUSTOM_FIELD_DEF_CACHE, key, customFieldDef);
    }
    
    /**
     * Evicts this domain and entity pair so the next getCustomFieldDef queries storage again.
     */
    public static void removeCustomFieldDefFromCache(String domainId, String entityName) throws DataException
    {
        GenericCacheManager genericCacheManager = GenericCacheManager.getInstance();
        String key = genericCacheManager.generateCacheKey(domainId, entityName);
        genericCacheManager.remove(KEY_CUSTOM_FIELD_DEF_CACHE, key);
    }
    
    /**
     * Returns the attrValue of the first fieldAttributes child whose attrKey matches. It returns
     * null for a null item, a missing collection or no match. For example, attrKey "cascade"
     * returns the value stored beside that key.
     */
    public static String getCustomFieldDefItemAttr(DynamicEntity custFieldDefItem, String attrKey)
    {
        if (custFieldDefItem == null)
        {
            return null;
        }
        
        Collection<? extends DynamicEntity> fieldAttrs = custFieldDefItem.getEntityCollection("fieldAttributes");
        
        if (fieldAttrs != null)
        {
            for (DynamicEntity fieldAttr : fieldAttrs)
            {
                if (StringUtils.equals(attrKey, fieldAttr.getString("attrKey")))
                {
                    return fieldAttr.getString("attrValue");
                }
            }
        }

        return null;
    }
}
