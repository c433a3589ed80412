package com.core.cbx.util;

import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.hcl.HclDef;
import com.core.cbx.hcl.HclNode;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.system.data.mapper.HclMapper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Util class to deal with HCL cached object.
 * 
 * This class stores the following caches: 1. A HCL cache whose key is
 * generated from the HCL name and domain ID and whose value is a HclDef object.
 * 2. A HCL cache whose key is hclId and whose value is a HclDef object.
 * 3. A HCL Type entity cache whose key is the HCL Type ID.
 * When developers change the HCL setting, they need to use the APIs of this class
 * to clear related cache.
 * 
 * @see HclDef
 */
public final class HclUtil {
    private static final int DEFAULT_SSL_VALUE = 1;
    private static final boolean DEFAULT_RSSL_VALUE = false;
    private static final String DOMAIN_ATTRIBUTE_SSL_HCLTYPE_MODULE = "ssl.%1$s.%2$s";
    private static final String DOMAIN_ATTRIBUTE_RSSL_HCLTYPE_MODULE = "rssl.%1$s.%2$s";
    private final static CNTLogger LOGGER = LogFactory.getLogger(HclUtil.class);
    private static final String CACHE_HCL_DEF = "HclDefCache";
    private static final String CACHE_HCL_DEF_ID = "HclDefIdCache";
    private static final String CACHE_HCL_TYPE = "HclTypeEntityCache";

    private HclUtil() {
    }

    /**
     * Find HclDef by Cache or HclName.
     * 
     * @param hclName
     * @return
     * @throws DataException
     */
    public static HclDef findHclDefByName(String hclName) throws DataException {
        // The key combines the name with the current user's working domain, so the same name in
        // another domain is a separate entry; an unresolved domain yields a different key rather
        // than a failure.
        String cacheKey = getHclDefCacheKey(hclName);
        HclDef hclDef = (HclDef) GenericCacheManager.getInstance().get(CACHE_HCL_DEF, cacheKey);
        if (hclDef != null) {
            return hclDef;
        }
        
        // On a cache miss the lookup goes by name only, not by domain; the entry is then stored
        // under the entity's own domainId, which may differ from the key checked above.
        Criterion criterion = new Criterion("Hcl");
        criterion.addRestriction(Restriction.eq("name", hclName));
        DynamicEntity hclEntity = DynamicEntityModel.findUniqueBy(criterion, true);

        if (hclEntity == null) {
            // Data layer will return null when failed to find the Hcl instance for specified name.
            LOGGER.info(String.format("Cannot find HclDef as Hcl Entity with name = %1$s cannot be found", hclName));
            // A missing entity is not cached, so every later call for the same unknown name
            // queries the data layer again.
            return null;
        }

        // Stores the new definition in both the name and the ID caches, so a later findHclDefById
        // call is served from cache too.
        return createHclDefCache(hclEntity);       
    }

    /**
     * Find HclDef Object by Hcl class id.
     * 
     * @param hclId
     * @return HclDef
     */
    public static HclDef findHclDefById(String hclId) throws DataException {
        // Use hclId as the cache key here.
        HclDef hclDef = (HclDef) GenericCacheManager.getInstance().get(CACHE_HCL_DEF_ID, hclId);
        if (hclDef != null) {
            return hclDef;
        }

        // As in the name lookup, an ID that does not exist is never cached, so repeated misses
        // reach the data layer each time.
        DynamicEntity hclEntity = DynamicEntityModel.getFullEntity("Hcl", hclId);
        if (hclEntity == null) {
            LOGGER.info(String.format("Cannot find HclDef as Hcl Entity with ID = %1$s cannot be found", hclId));
            return null;
        }

        return createHclDefCache(hclEntity);
    }

    /**
     * Find HCL Type entity by ID.
     * 
     * @param hclTypeId the HCL Type ID.
     */
    private static DynamicEntity findHclTypeEntity(String hclTypeId) throws DataException {
        GenericCacheManager cacheManager = GenericCacheManager.getInstance();

        // HCL Type entities are cached on their own, so several HCLs sharing a type load it only
        // once until clearCacheByHclTypeId removes it.
        DynamicEntity hclTypeEntity = (DynamicEntity) cacheManager.get(CACHE_HCL_TYPE, hclTypeId);
        if (hclTypeEntity != null) {
            return hclTypeEntity;
        }

        LOGGER.debug(String.format("Load HCL Type (%1$s) from Data Layer", hclTypeId));
        hclTypeEntity = DynamicEntityModel.getFullEntity("HclType", hclTypeId);
        if (hclTypeEntity != null) {
            cacheManager.put(CACHE_HCL_TYPE, hclTypeId, hclTypeEntity);
            return hclTypeEntity;
        } else {
            LOGGER.info(String.format("Cannot find the HclDef. Reason: Cannot find the hclType with id = %1$s", hclTypeId));
            // A null type is passed on to the HclDef constructor by createHclDefCache rather than
            // aborting the build.
            return null;
        }
    }

    /**
     * Create the HclDef object from the data entity.
     * 
     * The method will create two caches which one is keyed by the HCL name and domain ID,
     * and another is keyed by the HCL ID.
     * When the HCL definition got changes (deletes the entity and re-create
     * a new entity with the same name, change the parent node, add/delete/update the nodes),
     * the method will be used to re-create cache.
     * 
     * @param hclEntity the HCL entity.
     * @return HclDef
     */
    public static HclDef createHclDefCache(DynamicEntity hclEntity) throws DataException {
        if (hclEntity == null) {
            return null;
        }
        
        // Create HclDef Object
        DynamicEntity hclTypeEntity = findHclTypeEntity(hclEntity.getString("hclTypeId"));
        // The type is resolved first because the definition reads its SSL and RSSL defaults and
        // its type name from it.
        HclDef hclDef = new HclDef(hclEntity, hclTypeEntity);

        // Save HclDef to cache by name+domainId
        String hclName = hclEntity.getString("name");
        String hclDomainId = hclEntity.getString("domainId");

        // Uses the entity's own domainId rather than the current user's, so a definition loaded
        // while working in one domain is filed under the domain it belongs to.
        String cacheKey = getHclDefCacheKey(hclName, hclDomainId);
        GenericCacheManager.getInstance().put(CACHE_HCL_DEF, cacheKey, hclDef);

        // Save HclDef to cache by id
        GenericCacheManager.getInstance().put(CACHE_HCL_DEF_ID, hclDef.getId(), hclDef);
        LOGGER.debug(String.format("Create HclDef cache: name = %1$s, domainId = %2$s, id = %3$s",
                hclName, hclDomainId, hclDef.getId()));

        return hclDef;
    }

    /**
     * Clear the HCL definition cache based on the HCL name.
     *
     * The method is used to remove the old HCL model cache so that the system can
     * create fresh cache for new query.
     *
     * @param hclName the HCL name.
     */
    public static void clearHclDefCache(String hclName) throws DataException {
        // Only the entry for the current working domain is found; same-named definitions cached
        // under other domains stay in place.
        String key = getHclDefCacheKey(hclName);
        HclDef hclDef = (HclDef) GenericCacheManager.getInstance().get(CACHE_HCL_DEF, key);

        if (hclDef != null) {
            // The ID entry is removed first, using the ID read from the name entry; with no name
            // entry the ID entry, if any, is left untouched.
            GenericCacheManager.getInstance().remove(CACHE_HCL_DEF_ID, hclDef.getId());
            GenericCacheManager.getInstance().remove(CACHE_HCL_DEF, key);
            LOGGER.debug(String.format("Cleared HclDef cache: name = %1$s, domainId = %2$s, id = %3$s",
                    hclName, hclDef.getDomainId(), hclDef.getId()));
        }
    }

    /**
     * Clear related cache by HCL Type ID.
     *
     * @param hclTypeId the HCL Type Id that is used to query related HCL classes.
     * @throws DataException
     */
    public static void clearCacheByHclTypeId(String hclTypeId) throws DataException {
        Criterion criterion = new Criterion("Hcl");
        criterion.addRestriction(Restriction.eq("hclTypeId", hclTypeId));

        // Load HCL entities associated with the HCL Type ID, of every domain: the system user's
        // search is not limited to the caller's domain.
        List<DynamicEntity> hclEntites;
        AuthenticationUtil.systemTempLogin();
        try {
            hclEntites = DynamicEntityModel.findEntities(criterion, false);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }

        // Clear the HCL model cache if existing.
        for (DynamicEntity hclEntity : hclEntites) {
            String key = getHclDefCacheKey(hclEntity.getString("name"), hclEntity.getString("domainId"));
            GenericCacheManager.getInstance().remove(CACHE_HCL_DEF, key);
            GenericCacheManager.getInstance().remove(CACHE_HCL_DEF_ID, hclEntity.getId());
        }

        // Clear the HclTypeEntity cache.
        GenericCacheManager cacheManager = GenericCacheManager.getInstance();
        // Removed last so that a definition rebuilt after this reloads the type from the data
        // layer.
        cacheManager.remove(CACHE_HCL_TYPE, hclTypeId);
        LOGGER.debug(String.format("Cleared HclType cache: id = %1$s", hclTypeId));
    }

    private static String getHclDefCacheKey(String hclName) throws DataException {
        // Depends on the authenticated user's working domain, so calls without a user context
        // behave according to that lookup.
        return getHclDefCacheKey(hclName, AuthenticationUtil.getUserWorkingDomainId());
    }

    private static String getHclDefCacheKey(String hclName, String domainId) throws DataException {
        return GenericCacheManager.getInstance().generateCacheKey(hclName, domainId);
    }

    /**
     * Finds the child HclNode entities of the HclNode
     * 
     * @param node The HclNode
     * @return the List of the child HclNode entities of the given HclNode
     * @deprecated Data model can be used to get child nodes of a HCL Node.
     */
    @Deprecated
    public static List<DynamicEntity> findChildNodes(DynamicEntity node) {
        List<DynamicEntity> result = new ArrayList<DynamicEntity>();
        // Any other entity, or null, gives an empty list rather than an error.
        if (node != null && "HclNode".equals(node.getEntityName())) {
            try {
                DynamicEntity hclEntity = DynamicEntityModel.getEntityHeaderById("Hcl", node.getString("hclId"));
                String hclName = hclEntity.getString("name");
                HclDef hclDef = findHclDefByName(hclName);
                HclNode hclNode = hclDef.findNodeById(node.getId());

                List<HclNode> childNodes = hclNode.getChildNodes();
                for (HclNode childNode : childNodes) {
                    result.add(childNode.getHclNodeEntity());
                }
            } catch (Exception e) {
                LOGGER.warn("warn", "Exception happened in HclUtil.findChildNodes().", e);
            }
        }
        return result;
    }

    /**
     * Finds the HclNode entities by lineage
     * 
     * @param node The HclNode who has lineage value
     * @return the List of the HclNode class after finding the entities by lineage
     * @deprecated Data model can be used to get nodes based on its lineage.
     */
    @Deprecated
    public static List<DynamicEntity> findLineageNodes(DynamicEntity node) {
        List<DynamicEntity> result = new ArrayList<DynamicEntity>();
        if (node != null && "HclNode".equals(node.getEntityName())) {
            try {
                DynamicEntity hclEntity = DynamicEntityModel.getEntityHeaderById("Hcl", node.getString("hclId"));
                String hclName = hclEntity.getString("name");
                HclDef hclDef = findHclDefByName(hclName);

                HclNode[] lineageHclNodes = hclDef.findNodesByLineage(node.getString("lineage"));
                for (HclNode lineageHclNode : lineageHclNodes) {
                    // The lineage lookup can return null slots, and those are skipped.
                    if (lineageHclNode != null) {
                        result.add(lineageHclNode.getHclNodeEntity());
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("warn", "Exception happened in HclUtil.findLineageNodes().", e);
            }
        }
        return result;
    }

    /**
     * Finds the HclNode entities of the root nodes of the given HCL
     * 
     * @param hclId The HCL's Id
     * @return the List of the HclNode classes which are the root nodes of the given HCL
     * @deprecated Data model can be used to get root nodes of a HCL.
     */
    @Deprecated
    public static List<DynamicEntity> findRootNodes(String hclId) {
        List<DynamicEntity> result = new ArrayList<DynamicEntity>();
        // A blank ID returns an empty list before any data access.
        if (StringUtils.isBlank(hclId)) {
            return result;
        }
        try {
            DynamicEntity hclEntity = DynamicEntityModel.getEntityHeaderById("Hcl", hclId);
            String hclName = hclEntity.getString("name");
            HclDef hclDef = findHclDefByName(hclName);
            List<HclNode> rootHclNodes = hclDef.getRootNodes();
            for (HclNode rootHclNode : rootHclNodes) {
                result.add(rootHclNode.getHclNodeEntity());
            }
        } catch (Exception e) {
            LOGGER.warn("warn", "Exception happened in HclUtil.findRootNodes().", e);
        }
        return result;
    }

    /**
     * Get all assigned personal hcl node IDs for the user.
     * 
     * @param userId the user id.
     * @return A list of personal hcl node IDs.
     */
    public static List<String> getPersonalHclNodeIds(String userId) {
        List<String> hclNodeIds = new ArrayList<String>();
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            List<Map<String, ?>> records = getHclMapper(conn).getPersonalHclNodes(userId);

            for (Map<String, ?> record : records) {
                // Each record must carry a String under "hclNodeId"; any other type fails the cast
                // with a ClassCastException, which is not caught here.
                hclNodeIds.add((String) record.get("hclNodeId"));
            }
        } catch (DataException e) {
            LOGGER.warn("warn", String.format("Cannot find assigned personal HclNode IDs for user: %1$s", userId), e);
        } finally {
            // Runs whether or not the connection was obtained, so close must accept null.
            DBUtility.close(conn);
        }

        return hclNodeIds;
    }

    /**
     * Get all assigned hcl node IDs for the user.
     * 
     * @param userId the user id.
     * @return A list of hcl node IDs.
     */
    public static List<String> getUserHclNodeIds(String userId) {
        List<String> hclNodeIds = new ArrayList<String>();
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            List<Map<String, ?>> records = getHclMapper(conn).getUserHclNodes(userId);

            for (Map<String, ?> record : records) {
                hclNodeIds.add((String) record.get("hclNodeId"));
            }
        } catch (DataException e) {
            LOGGER.warn("warn", String.format("Cannot find assigned HclNode IDs for user: %1$s", userId), e);
        } finally {
            DBUtility.close(conn);
        }

        return hclNodeIds;
    }

    private static HclMapper getHclMapper(Connection conn) throws DataException {
        return DaoFactory.getMapper(conn, HclMapper.class);
    }

    /**
     * Get URL ssl value for specific HCL (default module)
     * @param hclName Hcl
     * @return URL ssl value
     */
    public static int getSsl(String hclName) {
        // A null module is formatted into the config key as the text "null", e.g.
        // "ssl.<typeName>.null".
        return getSslByModuleAndHclName(null, hclName);
    }

    /**
     * Get URL ssl value for specific HCL ID (default module)
     * @param hclId Hcl Id 
     * @return URL ssl value
     */
    public static int getSslById(String hclId) {
        return getSslByModuleAndHclId(null, hclId);
    }
    
    /**
     * Get ssl value for specific HCL (module based) 
     * @param module
     * @param hclName
     * @return ssl value
     */
    public static int getSslByModuleAndHclName(String module, String hclName) {
        // Returned when the definition cannot be loaded or a DataException occurs.
        int ssl = DEFAULT_SSL_VALUE;
        HclDef hclDef = null;
        try {
            hclDef = HclUtil.findHclDefByName(hclName);
            ssl = getSslByModuleAndHclDef(module, hclDef);
        } catch (DataException e) {
            LOGGER.warn("warn", "Exception happened in HclUtil.getSslByModuleAndHclName().", e);
        }
        return ssl;
    }

    /**
     * Get ssl value for specific HCL (module based)
     * @param module
     * @param hclId hcl Id 
     * @return ssl value
     */
    public static int getSslByModuleAndHclId(String module, String hclId) {
        int ssl = DEFAULT_SSL_VALUE;
        HclDef hclDef = null;
        try {
            hclDef = HclUtil.findHclDefById(hclId);
            ssl = getSslByModuleAndHclDef(module, hclDef);
        } catch (DataException e) {
            LOGGER.warn("warn", "Exception happened in HclUtil.getSslByModuleAndHclId().", e);
        }
        return ssl;
    }

    private static int getSslByModuleAndHclDef(String module, HclDef hclDef) {
        if (hclDef == null) {
            return DEFAULT_SSL_VALUE;
        }
        // Order of precedence: a numeric config value for type and module, otherwise the type's
        // own SSL value; e.g. a config value "2" overrides a type value of 1, while "abc" or a
        // missing value leaves the type value.
        int ssl = hclDef.getHclTypeSSL();
        String sslValueStr = SystemConfigManager.getInstance()
                .getConfigValue(String.format(DOMAIN_ATTRIBUTE_SSL_HCLTYPE_MODULE, hclDef.getHclTypeName(), module));
        ssl = NumberUtils.toInt(sslValueStr, ssl);
        return ssl;
    }
    
    /**
     * Get URL rssl value for specific HCL (default module)
     * @param hclName hcl name
     * @return URL Rssl value
     */
    public static boolean getRssl(String hclName){
        return getRsslByModuleAndHclName(null, hclName);
    }

    /**
     * Get URL rssl value for specific HCL ID (default module)
     * @param hclId Hcl Id
     * @return URL Rssl value
     */
    public static boolean getRsslById(String hclId) {
        return getRsslByModuleAndHclId(null, hclId);
    }

    /**
     * Get rssl value for specific HCL ID (module based)
     * @param module
     * @param hclId hcl Id
     * @return rssl value
     */
    public static boolean getRsslByModuleAndHclId(String module, String hclId) {
        HclDef hclDef = null;
        try {
            hclDef = HclUtil.findHclDefById(hclId);
            // Returns directly from within the try, so the default below is reached only on
            // DataException.
            return getRsslByModuleAndHclDef(module, hclDef);
        } catch (DataException e) {
            LOGGER.warn("warn", "Exception happened in HclUtil.getRsslByModuleAndHclId().", e);
        }
        return DEFAULT_RSSL_VALUE;
    }

    /**
     * Get rssl value for specific HCL (module based)
     * @param module
     * @param hclName
     * @return rssl value
     */
    public static boolean getRsslByModuleAndHclName(String module, String hclName) {
        HclDef hclDef = null;
        try {
            hclDef = findHclDefByName(hclName);
            return getRsslByModuleAndHclDef(module, hclDef);
        } catch (DataException e) {
            LOGGER.warn("warn", "Exception happened in HclUtil.getRsslByModuleAndHclName().", e);
        }
        return DEFAULT_RSSL_VALUE;
    }
    
    private static boolean getRsslByModuleAndHclDef(String module, HclDef hclDef) {
        if (hclDef == null) {
            return DEFAULT_RSSL_VALUE;
        }
        boolean rssl = DEFAULT_RSSL_VALUE;
        String rsslValueStr = SystemConfigManager.getInstance()
                .getConfigValue(String.format(DOMAIN_ATTRIBUTE_RSSL_HCLTYPE_MODULE, hclDef.getHclTypeName(), module));
        // A blank config value falls back to the type's RSSL flag; a non-blank one replaces it
        // even when it is not "true"/"yes"/"on", which BooleanUtils reads as false.
        if (StringUtils.isNotBlank(rsslValueStr)) {
            rssl = BooleanUtils.toBoolean(rsslValueStr);
        } else {
            rssl = hclDef.getHclTypeRSSL();
        }
        return rssl;
    }
    
    /**
     * Finds the HCL Type entity of the HCL that the given HclNode belongs to.
     *
     * @deprecated
     */
    @Deprecated
    public static DynamicEntity getHclTypeByHclNode(DynamicEntity entity) throws DataException {
        
        DynamicEntity returnEntity = null;
        
        if (entity != null) {
            String hclId = entity.getString("hclId");
            List<String> selectFields = new ArrayList<String>();
            selectFields.add("hclTypeId");
            // Only hclTypeId is read from the HCL, so the full entity is not loaded.
            Map<String,Object> hclEntity = DynamicEntityModel.findUniqueSimpleFieldsBy("Hcl", "id", hclId, selectFields);
            if (hclEntity != null) {
                String hclTypeId = MapUtils.getString(hclEntity, "hclTypeId");
                DynamicEntity hclTypeEntity = DynamicEntityModel.findUniqueEntityBy("HclType", "id", hclTypeId,
                        false);
                
                if (hclTypeEntity != null) {
                    returnEntity = hclTypeEntity;
                }
            }
        }
        
        // Null when the node is null or the HCL or its type cannot be found.
        return returnEntity;
    }
}
