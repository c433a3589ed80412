package com.core.cbx.data.def;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.def.mapper.EntityDefinitionMapper;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * Holds the definitions of every entity and version, loaded once from the database by init().
 * Lookups by name and version, by name at its latest version, and by module go to this cache; a
 * lookup before init() loads the definitions first. Names or fields that are not defined give
 * null (or false) unless stated otherwise.
 */
public final class EntityDefManager {

    private static final CNTLogger LOGGER = LogFactory.getLogger(EntityDefManager.class);

    private static final String ERROR_ID = "000001";

    private static final String PATH_SEPARATOR = ".";

    private static final EntityDefManager INSTANCE = new EntityDefManager();

    /**
     * Definitions by entity name, then by version in ascending order, so the last is the latest.
     * Replaced as a whole by init().
     */
    private volatile Map<String, SortedMap<Integer, EntityDefinition>> definitions;

    private EntityDefManager() {
    }

    public static EntityDefManager getInstance() {
        return INSTANCE;
    }

    /**
     * Loads every entity definition through EntityDefinitionMapper and replaces the cache. Safe to
     * call again to reload.
     */
    public synchronized void init() throws DataException {
        // Filled into a local map and published only at the end, so readers never see a half-built
        // cache and a failed load keeps the previous one.
        final Map<String, SortedMap<Integer, EntityDefinition>> loaded =
                new HashMap<String, SortedMap<Integer, EntityDefinition>>();
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            final EntityDefinitionMapper mapper = DaoFactory.getMapper(conn, EntityDefinitionMapper.class);
            for (final EntityDefinition entityDef : mapper.getAllEntityDefinitions()) {
                SortedMap<Integer, EntityDefinition> versions = loaded.get(entityDef.getEntityName());
                if (versions == null) {
                    versions = new TreeMap<Integer, EntityDefinition>();
                    loaded.put(entityDef.getEntityName(), versions);
                }
                // A second row with the same name and version replaces the first. A version map is
                // created only to receive an entry, so none is ever empty and lastKey() cannot
                // throw.
                versions.put(entityDef.getEntityVersion(), entityDef);
            }
        } finally {
            DBUtility.close(conn);
        }
        // The volatile write makes the fully built map visible to readers that do not take the
        // lock.
        definitions = loaded;
        LOGGER.info("Loaded definitions of " + loaded.size() + " entities");
    }

    private Map<String, SortedMap<Integer, EntityDefinition>> getDefinitions() throws DataException {
        // The field is read once into a local so the map checked is the map returned, even if
        // init() swaps it meanwhile.
        Map<String, SortedMap<Integer, EntityDefinition>> result = definitions;
        if (result == null) {
            // Same monitor as the synchronized init(), so only one load runs at a time. If init()
            // throws, definitions stays null and the next lookup tries again.
            synchronized (this) {
                if (definitions == null) {
                    init();
                }
                result = definitions;
            }
        }
        return result;
    }

    /**
     * The latest definition of every entity.
     */
    private static List<EntityDefinition> getLatestEntityDefinitions() throws DataException {
        final List<EntityDefinition> result = new ArrayList<EntityDefinition>();
        // Iterates a HashMap, so the order of entities is not fixed.
        for (final SortedMap<Integer, EntityDefinition> versions : INSTANCE.getDefinitions().values()) {
            result.add(versions.get(versions.lastKey()));
        }
        return result;
    }

    /**
     * The definition of the entity at the given version; a null version means the latest.
     */
    public static EntityDefinition getEntityDefinition(final String entityName, final Integer entityVersion)
            throws DataException {
        if (entityVersion == null) {
            return getLatestEntityDefinition(entityName);
        }
        final SortedMap<Integer, EntityDefinition> versions = INSTANCE.getDefinitions().get(entityName);
        return versions == null ? null : versions.get(entityVersion);
    }

    public static EntityDefinition getLatestEntityDefinition(final String entityName) throws DataException {
        final SortedMap<Integer, EntityDefinition> versions = INSTANCE.getDefinitions().get(entityName);
        return versions == null ? null : versions.get(versions.lastKey());
    }

    /**
     * The highest defined version of the entity, or null when the entity is not defined.
     */
    public static Integer getLatestEntityVersion(final String entityName) throws DataException {
        final SortedMap<Integer, EntityDefinition> versions = INSTANCE.getDefinitions().get(entityName);
        return versions == null ? null : versions.lastKey();
    }

    /**
     * The module code of the entity's latest definition.
     */
    public static String getModuleCodeByEntityName(final String entityName) throws DataException {
        final EntityDefinition entityDef = getLatestEntityDefinition(entityName);
        return entityDef == null ? null : entityDef.getModule();
    }

    /**
     * Whether the latest definition of the entity is of type "main".
     */
    public static boolean isMainEntity(final String entityName) throws DataException {
        final EntityDefinition entityDef = getLatestEntityDefinition(entityName);
        return entityDef != null && EntityDefModel.isMainEntity(entityDef.getType());
    }

    /**
     * The name of the main entity of the module, or null when the module has none.
     */
    public static String getMainEntityNameInModule(final String module) throws DataException {
        // If a module has several main entities, which one is returned depends on that unfixed
        // order.
        for (final EntityDefinition entityDef : getLatestEntityDefinitions()) {
            if (StringUtils.equals(module, entityDef.getModule()) && EntityDefModel.isMainEntity(entityDef.getType())) {
                return entityDef.getEntityName();
            }
        }
        return null;
    }

    /**
     * The names of all main entities, each once, sorted.
     */
    public static List<String> getDistinctMainEntityNames() throws DataException {
        final List<String> names = new ArrayList<String>();
        // Each entity contributes only its latest definition, so names are unique without a set.
        for (final EntityDefinition entityDef : getLatestEntityDefinitions()) {
            if (EntityDefModel.isMainEntity(entityDef.getType())) {
                names.add(entityDef.getEntityName());
            }
        }
        Collections.sort(names);
        return names;
    }

    public static FieldDefinition getFieldDefinition(final String entityName, final Integer entityVersion,
            final String fieldId) throws DataException {
        final EntityDefinition entityDef = getEntityDefinition(entityName, entityVersion);
        return entityDef == null ? null : entityDef.getFieldDefinition(fieldId);
    }

    /**
     * The field of the entity's latest definition.
     */
    public static FieldDefinition getFieldDefinition(final String entityName, final String fieldId)
            throws DataException {
        return getFieldDefinition(entityName, null, fieldId);
    }

    public static boolean isFieldExists(final String entityName, final String fieldId) throws DataException {
        return getFieldDefinition(entityName, fieldId) != null;
    }

    public static boolean isFieldExists(final String entityName, final int entityVersion, final String fieldId)
            throws DataException {
        // The int is boxed to a non-null Integer, so this always asks for that exact version,
        // never the latest.
        return getFieldDefinition(entityName, entityVersion, fieldId) != null;
    }

    /**
     * The fields of the entity version whose data type is the given one, e.g. "codelist"; empty
     * when there are none or the entity is not defined.
     */
    public static List<FieldDefinition> getDataTypeFieldDefinitions(final String entityName,
            final int entityVersion, final String dataType) throws DataException {
        final List<FieldDefinition> result = new ArrayList<FieldDefinition>();
        final EntityDefinition entityDef = getEntityDefinition(entityName, entityVersion);
        if (entityDef != null) {
            for (final FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
                if (StringUtils.equals(dataType, fieldDef.getDataType())) {
                    result.add(fieldDef);
                }
            }
        }
        return result;
    }

    /**
     * The table holding the field at the entity's latest version: the product table for a
     * product field, otherwise the custom table.
     *
     * @throws DataException when the entity or the field is not defined
     */
    public static String getTableName(final String entityName, final String fieldId) throws DataException {
        final EntityDefinition entityDef = getLatestEntityDefinition(entityName);
        final FieldDefinition fieldDef = getExistingFieldDefinition(entityDef, entityName, fieldId);
        // entityDef is not null here, since getExistingFieldDefinition throws for a missing
        // entity.
        return fieldDef.isProductField() ? entityDef.getProductTableName() : entityDef.getCustomTableName();
    }

    /**
     * The column of the field at the entity's latest version.
     *
     * @throws DataException when the entity or the field is not defined
     */
    public static String getDBColumnName(final String entityName, final String fieldId) throws DataException {
        final EntityDefinition entityDef = getLatestEntityDefinition(entityName);
        return getExistingFieldDefinition(entityDef, entityName, fieldId).getColumnName();
    }

    private static FieldDefinition getExistingFieldDefinition(final EntityDefinition entityDef,
            final String entityName, final String fieldId) throws DataException {
        if (entityDef == null) {
            throw new DataException(ERROR_ID, "Not found entity definition: " + entityName);
        }
        final FieldDefinition fieldDef = entityDef.getFieldDefinition(fieldId);
        if (fieldDef == null) {
            throw new DataException(ERROR_ID, "Not found field definition: " + entityName + "." + fieldId);
        }
        return fieldDef;
    }

    /**
     * Whether the field of the entity is the key through which a collection of an entity in the
     * module refers to it, i.e. the child's link back to its parent.
     */
    public static boolean isCollectionLookupField(final String module, final String entityName, final String fieldId)
            throws DataException {
        for (final EntityDefinition entityDef : getLatestEntityDefinitions()) {
            if (!StringUtils.equals(module, entityDef.getModule())) {
                continue;
            }
            for (final FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
                // Matches a collection or selection field whose lookup is this entity and whose
                // lookup key is this field.
                if (EntityDefModel.isChildrenType(fieldDef.getFieldType())
                        && StringUtils.equals(entityName, fieldDef.getEntityLookup())
                        && StringUtils.equals(fieldId, fieldDef.getEntityLookupKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The path of the entity below the main entity of its module, as entity names joined by ".",
     * followed from the main entity through entity and collection fields within the module. All
     * leading parts of the path are returned, shortest first: for B1, held by B, held by the main
     * entity, the result is ["B", "B.B1"]. Empty for the main entity itself or an entity not
     * reached from it.
     */
    public static List<String> getFieldPathByEntityName(final String entityName) throws DataException {
        final List<String> paths = new ArrayList<String>();
        final String module = getModuleCodeByEntityName(entityName);
        // For an undefined entity or a module without a main entity this may be null;
        // findEntityPath then finds no definition and the result is empty.
        final String mainEntityName = getMainEntityNameInModule(module);
        final List<String> names = findEntityPath(mainEntityName, entityName, module, new LinkedHashSet<String>());
        if (names != null) {
            String path = null;
            for (final String name : names) {
                // E.g. names ["B", "B1"] give "B", then "B.B1".
                path = path == null ? name : path + PATH_SEPARATOR + name;
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * The entity names leading from parentName (excluded) down to entityName (included), or null
     * when entityName is not reached; visited guards against cycles.
     */
    private static List<String> findEntityPath(final String parentName, final String entityName, final String module,
            final Set<String> visited) throws DataException {
        final EntityDefinition parentDef = getLatestEntityDefinition(parentName);
        // visited is shared across all branches, so each entity is explored at most once and the
        // first path found, in field order, wins.
        if (parentDef == null || !visited.add(parentName)) {
            return null;
        }
        for (final FieldDefinition fieldDef : parentDef.getFieldDefinitions()) {
            final String lookup = fieldDef.getEntityLookup();
            // && binds tighter than ||, so this skips fields that are neither children nor entity
            // fields, and fields whose lookup entity lies in another module.
            if (!EntityDefModel.isChildrenType(fieldDef.getFieldType())
                    && !EntityDefModel.isEntityType(fieldDef.getFieldType())
                    || !StringUtils.equals(module, getModuleCodeByEntityName(lookup))) {
                continue;
            }
            if (StringUtils.equals(entityName, lookup)) {
                // A mutable list, because callers up the recursion insert into it.
                return new ArrayList<String>(Collections.singletonList(lookup));
            }
            final List<String> subPath = findEntityPath(lookup, entityName, module, visited);
            if (subPath != null) {
                // Prepends so the list reads from the top down.
                subPath.add(0, lookup);
                return subPath;
            }
        }
        return null;
    }
}
