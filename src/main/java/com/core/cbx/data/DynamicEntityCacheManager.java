package com.core.cbx.data;

import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.retriever.CollectionFieldRetriever;
import com.core.cbx.data.retriever.EntityDynamicFieldRetriever;
import com.core.cbx.data.retriever.EntityFieldRetriever;
import com.core.cbx.data.retriever.FieldRetriever;
import com.core.cbx.data.search.InnerJoinCriterion.PathInfo;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Dynamic entity data cache manager. The dynamic entity data support memory caches and persistent serialization.
 * <p>
 * Implements load de-duplication from memory caches or persistent serializations.
 * </p>
 */
public final class DynamicEntityCacheManager {

    /** Cache disabling system configuration key. */
    public static final String SYS_PROP_DISABLE_ENTITY_CACHE = "system.disableEntityCache";

    /** Serialization disabling system configuration key. */
    public static final String SYS_PROP_DISABLE_SERIALIZATION = "system.disableSerialization";

    /**
     * Constructor.
     */
    private DynamicEntityCacheManager() {
        super();
    }

    /**
     * Gets the cache name for the specified entity.
     * 
     * @param entityName
     *            entity name
     * 
     * @return the cache name
     * @throws DataException
     *             data exception
     */
    public static String getCacheName(String entityName) throws DataException {
        // A null entity name maps to the cache name "", so such entries share one cache.
        return StringUtils.defaultString(entityName);
    }

    /**
     * Loads the dynamic entity from local cache or persistent serialization.
     * 
     * @param entityName
     *            entity name
     * @param id
     *            entity instance id
     * @param reloadRefEntity
     *            flag to reload the external entities referenced by the loaded entity
     * @return loaded entity
     * @throws DataException
     *             data exception
     */
    public static DynamicEntity get(String entityName, String id, boolean reloadRefEntity) throws DataException {
        DynamicEntity entity = null;
        // Each call reads the system properties again, so toggling them takes effect at once.
        if (isEntityCacheEnabled()) {
            entity = (DynamicEntity) GenericCacheManager.getInstance().get(getCacheName(entityName), id);
        }

        // Not found in the entity cache, try to load from serialization
        if (entity == null && isSerializationEnabled()) {
            entity = SerializationManager.get(entityName, id);
            // Entities found in serialization are copied into the memory cache so later calls skip
            // serialization.
            if (entity != null && isEntityCacheEnabled()) {
                GenericCacheManager.getInstance().put(getCacheName(entity.getEntityName()), entity.getId(), entity);
            }
        }

        // If requires to reload a reference entity
        if (entity != null && reloadRefEntity) {
            reloadHeaderRefEntities(entity);
        }
        return entity;
    }

    /**
     * Reload the external entities referenced by the specified entity instance and its children.
     * 
     * @param entity
     *            the specified entity instance
     * @throws DataException
     *             data exception
     */
    private static void reloadHeaderRefEntities(DynamicEntity entity) throws DataException {
        Connection conn = null;
        try {
            // One connection serves the whole recursive reload and is always closed, even when a
            // retriever throws.
            conn = DaoFactory.getInstance().getConnection();
            String mainDocId = entity.getId();

            List<DynamicEntity> parentEntities = new ArrayList<DynamicEntity>();
            parentEntities.add(entity);
            List<PathInfo> parentPath = new ArrayList<PathInfo>();
            // The context is shared across all levels, keyed by entity name, "id" and id, so an
            // entity met twice during the reload maps to one instance.
            Map<MultiKey, DynamicEntity> context = new HashMap<MultiKey, DynamicEntity>();

            reloadSubEntities(conn, parentEntities, parentPath, context, mainDocId);
        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Puts the dynamic entity into local cache or persistent serialization .
     * 
     * @param entity
     *            entity
     * 
     * @throws DataException
     *             data exception
     */
    public static void put(DynamicEntity entity) throws DataException {
        // A null entity is ignored rather than causing a failure.
        if (isEntityCacheEnabled() && entity != null) {
            GenericCacheManager.getInstance().put(getCacheName(entity.getEntityName()), entity.getId(), entity);
        }
        if (isSerializationEnabled() && entity != null) {
            SerializationManager.put(entity);
        }
    }

    /**
     * Removes the dynamic entity from local cache or persistent serialization.
     * 
     * @param entity
     *            entity
     * 
     * @throws DataException
     *             data exception
     */
    public static void remove(DynamicEntity entity) throws DataException {
        if (isEntityCacheEnabled() && entity != null) {
            GenericCacheManager.getInstance()
                    .remove(getCacheName(entity.getEntityName()), entity.getId());
        }
        if (isSerializationEnabled() && entity != null) {
            SerializationManager.remove(entity.getEntityName(), entity.getId());
        }
    }

    /**
     * Removes the dynamic entity from local cache by its entity name and instance id.
     * 
     * @param entityName
     *            entity name
     * @param id
     *            entity instance id
     * 
     * @throws DataException
     *             data exception
     */
    public static void remove(String entityName, String id) throws DataException {
        // Unlike remove(DynamicEntity), this only clears the memory cache, uses the raw entity
        // name as cache name, and leaves serialization untouched.
        if (isEntityCacheEnabled()) {
            GenericCacheManager.getInstance().remove(entityName, id);
        }
    }

    /**
     * Reloads the sub entities of the specified entities.
     * 
     * @param conn
     *            database connection
     * @param parentEntities
     *            list of the specified entities
     * @param entityPath
     *            entity path of the specified entities
     * @param context
     *            entity context
     * @param mainDocId
     *            entity instance id
     * @throws DataException
     *             data exception
     */
    private static void reloadSubEntities(Connection conn, List<DynamicEntity> parentEntities,
            List<PathInfo> entityPath, Map<MultiKey, DynamicEntity> context, String mainDocId)
            throws DataException {
        if (CollectionUtils.isEmpty(parentEntities)) {
            return;
        }

        // All entities in the list are assumed to share the first one's name and version; only its
        // definition drives the field scan.
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(
                parentEntities.get(0).getEntityName(),
                parentEntities.get(0).getEntityVersion());

        List<FieldDefinition> entityFieldDefs = new ArrayList<FieldDefinition>();
        List<FieldDefinition> childFieldDefs = new ArrayList<FieldDefinition>();

        for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            // Only headers need to reconstruct.
            if (EntityDefModel.isEntityType(fieldDef.getFieldType())) {
                String lookupEntity = fieldDef.getEntityLookup();
                EntityDefinition lookupEntityDef = EntityDefManager.getLatestEntityDefinition(lookupEntity);
                if (lookupEntityDef != null) {
                    // Only entities of another module are reloaded, except attachments and images.
                    if (!StringUtils.equals(entityDef.getModule(), lookupEntityDef.getModule())
                            && !StringUtils.equals(lookupEntity, "Attachment")
                            && !StringUtils.equals(lookupEntity, "Image")) {
                        entityFieldDefs.add(fieldDef);
                    }
                }
            } else if (EntityDefModel.isCollectionFieldType(fieldDef.getFieldType())) {
                childFieldDefs.add(fieldDef);
            }
        }

        Map<String, DynamicEntity> entitiesMap = new HashMap<String, DynamicEntity>();
        for (DynamicEntity entity : parentEntities) {
            entitiesMap.put(entity.getId(), entity);
            // Registering the parents in the context before any retrieval lets retrievers attach
            // loaded values to these same instances.
            context.put(new MultiKey(entity.getEntityName(), "id", entity.getId()), entity);
        }

        // 1. Reload header entities.
        for (FieldDefinition fieldDef : entityFieldDefs) {
            FieldRetriever fieldRetriever = null;
            // Dynamic entity fields need their own retriever; every other header field uses
            // EntityFieldRetriever.
            if (EntityDefModel.isEntityDynamicFieldType(fieldDef.getFieldType())) {
                fieldRetriever = new EntityDynamicFieldRetriever();
            } else {
                fieldRetriever = new EntityFieldRetriever();
            }

            // The path is copied per field so sibling fields never share or extend each other's
            // path lists.
            List<PathInfo> parentPath = new ArrayList<PathInfo>(entityPath);
            parentPath.add(new PathInfo(entityDef, fieldDef));

            fieldRetriever.setConnection(conn);
            fieldRetriever.setContext(context);
            // Every level is restricted by the main document id, so retrieval stays within the top
            // entity's tree.
            fieldRetriever.setMainRestriction(Restriction.eq("id", mainDocId));
            fieldRetriever.setParentPath(parentPath);
            // Headers are fetched without children; collections are handled in step 2.
            fieldRetriever.setFetchChild(false);
            fieldRetriever.setFetchFullLinkedField(true);
            fieldRetriever.retrieve(entitiesMap);
        }

        // 2. Reload links.
        for (FieldDefinition fieldDef : childFieldDefs) {
            Collection<DynamicEntity> children = null;
            List<DynamicEntity> childEntities = new ArrayList<DynamicEntity>();

            for (DynamicEntity entity : parentEntities) {
                children = entity.getEntityCollection(fieldDef.getFieldId());
                if (CollectionUtils.isNotEmpty(children)) {
                    childEntities.addAll(children);
                } else {
                    // A null collection becomes an empty list so later readers get a list, while
                    // an existing empty one is left as is.
                    if (children == null) {
                        entity.putValue(fieldDef.getFieldId(), new ArrayList<DynamicEntity>());
                    }
                }
            }

            if (CollectionUtils.isEmpty(childEntities)) {
                // Only when no child is loaded yet, and the lookup is a main entity and not a
                // selection field, is the collection fetched from the database; otherwise its
                // children are reloaded recursively.
                if (EntityDefManager.isMainEntity(fieldDef.getEntityLookup())
                        && !EntityDefModel.isSelectionFieldType(fieldDef.getFieldType())) {
                    FieldRetriever fieldRetriever = new CollectionFieldRetriever();
                    List<PathInfo> parentPath = new ArrayList<PathInfo>(entityPath);
                    parentPath.add(new PathInfo(entityDef, fieldDef));

                    fieldRetriever.setConnection(conn);
                    fieldRetriever.setContext(context);
                    fieldRetriever.setMainRestriction(Restriction.eq("id", mainDocId));
                    fieldRetriever.setParentPath(parentPath);
                    fieldRetriever.setFetchChild(true);
                    fieldRetriever.setFetchFullLinkedField(true);
                    fieldRetriever.retrieve(entitiesMap);
                }
            } else {
                List<PathInfo> parentPath = new ArrayList<PathInfo>(entityPath);
                parentPath.add(new PathInfo(entityDef, fieldDef));

                reloadSubEntities(conn, childEntities, parentPath, context, mainDocId);
            }
        }
    }

    /**
     * Checks whether the entity cache is enabled.
     * 
     * @return the entity cache enabled flag
     */
    private static boolean isEntityCacheEnabled() {
        // Any value other than a true-like string such as "true", "on" or "yes" keeps the cache
        // enabled, including an unset property.
        return !BooleanUtils.toBoolean(System.getProperty(SYS_PROP_DISABLE_ENTITY_CACHE));
    }

    /**
     * Checks whether the entity serialization is enabled.
     * 
     * @return the serialization enabled flag
     */
    private static boolean isSerializationEnabled() {
        return !BooleanUtils.toBoolean(System.getProperty(SYS_PROP_DISABLE_SERIALIZATION));
    }

    /**
     * Loads the dynamic entity from local cache or persistent serialization. Always reloads the external entities
     * referenced by the loaded entity.
     * 
     * @param entityName
     *            entity name
     * @param id
     *            entity instance id
     * @return loaded entity
     * @throws DataException
     *             data exception
     */
    public static DynamicEntity get(String entityName, String id) throws DataException {
        // Equivalent to get(entityName, id, true).
        return get(entityName, id, Boolean.TRUE.booleanValue());
    }
}
