package com.core.cbx.data;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.command.entity.Command;
import com.core.cbx.command.handler.DocVersionAndHistoryHandler;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.entity.EntityConstants;
import com.core.cbx.data.exception.DataDenyException;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.history.HistoryConstants;
import com.core.cbx.data.mapper.DynamicEntityMapper;
import com.core.cbx.data.retriever.EntityRetriever;
import com.core.cbx.data.revision.DocRevisionModel;
import com.core.cbx.data.saver.EntitySaver;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.search.RestrictionHelper;
import com.core.cbx.data.security.DataSecurityUtil;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.data.version.DocVersionHelper;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.defaulting.DefaultModel;
import com.core.cbx.el.ExpressionContext;
import com.core.cbx.el.ExpressionSQLConverter;
import com.core.cbx.el.exception.ExpressionException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.AccessRight;
import com.core.cbx.security.acl.AuthorizationUtil;
import com.core.cbx.security.condition.Condition;
import com.core.cbx.security.user.CntUser;
import com.core.cbx.util.DocHistoryHelper;
import com.core.cbx.view.ViewModel;
import com.core.cbx.view.entity.ViewColumn;
import com.core.cbx.view.entity.ViewDefinition;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.StringReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;

/**
 * The entry point to dynamic entity data: creating, finding, saving and deleting entities, running
 * mapped queries and view queries, and converting entities to and from XML.
 * <p>
 * Each method without a connection argument takes the thread's connection from
 * {@link DaoFactory} and hands it back when done; the transaction belongs to the caller. Reading is
 * done by {@link EntityRetriever} (ACL applied), writing by {@link EntitySaver} through
 * {@link EntityDaoHelper} and {@link DynamicEntityMapper}.
 * </p>
 */
public final class DynamicEntityModel {

    private static final CNTLogger LOGGER = LogFactory.getLogger(DynamicEntityModel.class);

    /** The parameter key of the where clause of a view query; a named restriction appends its name. */
    private static final String KEY_WHERE_CLAUSE = com.core.cbx.data.constants.DBConstant.WHERE_CLAUSE;

    private static final String FIELD_ID = "id";
    private static final String FIELD_REF_NO = "refNo";
    private static final String FIELD_IS_LATEST = "isLatest";
    private static final String FIELD_REVISION = "revision";
    private static final String FIELD_ENTITY_VERSION = "entityVersion";
    private static final String FIELD_EDITING_STATUS = "editingStatus";
    private static final String FIELD_VERSION = "version";

    /** The prefix of the view column ids that stand for custom fields. */
    private static final String CUSTOM_FIELD_COLUMN_PREFIX = "CF_";

    private DynamicEntityModel() {
    }

    // ------------------------------------------------------------------ mapper

    /**
     * Gets the dynamic entity mapper bound to the connection.
     *
     * @param conn the connection
     * @return the mapper
     * @throws DataException when no session can be opened
     */
    public static DynamicEntityMapper getDynamicEntityMapper(final Connection conn) throws DataException {
        return DaoFactory.getMapper(conn, DynamicEntityMapper.class);
    }

    // ------------------------------------------------------------------ create

    /**
     * Creates a new entity of the latest definition version.
     *
     * @param entityName the entity name
     * @return a new, empty entity with change tracking started
     * @throws DataException when the entity is not defined
     */
    public static DynamicEntity createDynamicEntity(final String entityName) throws DataException {
        return createDynamicEntity(entityName, null);
    }

    /**
     * Creates a new entity of the given definition version; a null version means the latest.
     *
     * @param entityName the entity name
     * @param entityVersion the definition version
     * @return a new, empty entity with change tracking started
     * @throws DataException when the entity is not defined
     */
    public static DynamicEntity createDynamicEntity(final String entityName, final Integer entityVersion)
            throws DataException {
        return createDynamicEntity(entityName, entityVersion, true, true);
    }

    /**
     * Creates an empty entity.
     *
     * @param entityName the entity name
     * @param entityVersion the definition version, null for the latest
     * @param isNew whether the entity is marked new
     * @param initiated whether change tracking starts now; readers that fill an entity from stored
     *            data pass false and start tracking when done
     * @return the entity
     * @throws DataException when the entity is not defined
     */
    public static DynamicEntity createDynamicEntity(final String entityName, final Integer entityVersion,
            final boolean isNew, final boolean initiated) throws DataException {
        EntityDefinition entityDef = getEntityDefinition(entityName, entityVersion);
        // The definition's own name and version are used, so a null version becomes the latest
        // version number on the entity.
        DynamicEntity entity = new DynamicEntityImp(entityDef.getEntityName(), entityDef.getEntityVersion());
        if (isNew) {
            entity.setNewEnity();
        }
        if (initiated) {
            entity.setInitiated();
        }
        return entity;
    }

    /**
     * Creates a new main entity with the default values of the domain's default profile.
     *
     * @param entityName the entity name
     * @return the new entity
     * @throws DataException when the entity is not defined or the defaults cannot be read
     */
    public static DynamicEntity createDefaultEntity(final String entityName) throws DataException {
        return createDefaultEntity(entityName, null, null, null);
    }

    /**
     * Creates a new entity with the default values of the default profile of its main entity. A
     * child entity needs its main entity and section id; without a main entity the new entity is
     * its own main entity.
     *
     * @param entityName the entity name
     * @param parentEntity the parent of the new entity, may be null
     * @param mainEntity the main entity, may be null
     * @param sectionId the section (collection field id) of a child entity
     * @return the new entity
     * @throws DataException when the entity is not defined or the defaults cannot be read
     */
    public static DynamicEntity createDefaultEntity(final String entityName, final DynamicEntity parentEntity,
            final DynamicEntity mainEntity, final String sectionId) throws DataException {
        DynamicEntity entity = createDynamicEntity(entityName);
        // Without a main entity, the new entity is passed as its own main entity, whose default
        // profile supplies the values.
        DefaultModel.applyDefault(entity, parentEntity, mainEntity == null ? entity : mainEntity, sectionId);
        return entity;
    }

    // ------------------------------------------------------------------ find

    /**
     * Finds the entities matching the criterion, with read ACL applied.
     *
     * @param criterion the criterion
     * @param loadChild whether child collections are loaded
     * @return the entities, never null
     * @throws DataException on data access failure
     */
    public static List<DynamicEntity> findEntities(final Criterion criterion, final boolean loadChild)
            throws DataException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            return findEntities(conn, criterion, loadChild);
        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Finds the entities matching the criterion on the given connection, with read ACL applied.
     *
     * @param conn the connection
     * @param criterion the criterion
     * @param loadChild whether child collections are loaded
     * @return the entities, never null
     * @throws DataException on data access failure
     */
    public static List<DynamicEntity> findEntities(final Connection conn, final Criterion criterion,
            final boolean loadChild) throws DataException {
        // the rows are built from the entity version column, so a list of select fields always reads it
        List<String> selectFields = criterion.getSelectFields();
        // Only a given list is extended; an empty list already selects every column. The list is
        // copied because the caller's list may not accept add, such as one from
        // Collections.singletonList.
        if (CollectionUtils.isNotEmpty(selectFields) && !selectFields.contains(FIELD_ENTITY_VERSION)) {
            List<String> fields = new ArrayList<String>(selectFields);
            fields.add(FIELD_ENTITY_VERSION);
            criterion.setSelectFields(fields);
        }
        EntityRetriever retriever = new EntityRetriever(conn, criterion);
        retriever.setFetchChild(loadChild);
        List<DynamicEntity> result = retriever.retrieveList();
        // A null from the retriever becomes an empty list, so callers can test isEmpty without a
        // null check.
        if (result == null || result.isEmpty()) {
            return new ArrayList<DynamicEntity>();
        }
        // Tracking starts only after loading, so the values set while filling the entity are not
        // recorded as modifications.
        initiate(result);
        return result;
    }

    /**
     * Finds the first entity matching the criterion.
     *
     * @param criterion the criterion
     * @param loadChild whether child collections are loaded
     * @return the first entity in the criterion's order, or null
     * @throws DataException on data access failure
     */
    public static DynamicEntity findUniqueBy(final Criterion criterion, final boolean loadChild)
            throws DataException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            return findUniqueBy(conn, criterion, loadChild);
        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Finds the first entity matching the criterion on the given connection.
     *
     * @param conn the connection
     * @param criterion the criterion
     * @param loadChild whether child collections are loaded
     * @return the first entity in the criterion's order, or null
     * @throws DataException on data access failure
     */
    public static DynamicEntity findUniqueBy(final Connection conn, final Criterion criterion,
            final boolean loadChild) throws DataException {
        List<DynamicEntity> result = findEntities(conn, criterion, loadChild);
        if (result.isEmpty()) {
            return null;
        }
        // Several rows are not an error; the first in the criterion's order wins, and without an
        // order the database decides.
        if (result.size() > 1) {
            LOGGER.debug("More than one " + criterion.getEntityName() + " found, the first is returned");
        }
        return result.get(0);
    }

    /**
     * Finds the first entity whose field equals the value.
     *
     * @param entityName the entity name
     * @param fieldId the field id
     * @param value the value
     * @param loadChild whether child collections are loaded
     * @return the entity or null
     * @throws DataException on data access failure
     */
    public static DynamicEntity findUniqueEntityBy(final String entityName, final String fieldId,
            final Object value, final boolean loadChild) throws DataException {
        Criterion criterion = new Criterion(getEntityDefinition(entityName, null));
        criterion.addRestriction(Restriction.eq(fieldId, value));
        return findUniqueBy(criterion, loadChild);
    }

    /**
     * Reads only the given columns of the first entity whose field equals the value, without
     * loading any linked entity.
     *
     * @param entityName the entity name
     * @param fieldId the field id
     * @param value the value
     * @param selectFields the field ids to read; empty reads all header fields
     * @return the field values, or null when nothing matches
     * @throws DataException on data access failure
     */
    public static Map<String, Object> findUniqueSimpleFieldsBy(final String entityName, final String fieldId,
            final String value, final List<String> selectFields) throws DataException {
        EntityDefinition entityDef = getEntityDefinition(entityName, null);
        Criterion criterion = new Criterion(entityDef);
        if (CollectionUtils.isNotEmpty(selectFields)) {
            // the rows are built from the entity version column, so it is always read
            List<String> fields = new ArrayList<String>(selectFields);
            // The id is added too, so the row keeps its key. A key field the definition lacks is
            // not added.
            for (String keyField : new String[] {FIELD_ID, FIELD_ENTITY_VERSION}) {
                if (!fields.contains(keyField) && entityDef.getFieldDefinition(keyField) != null) {
                    fields.add(keyField);
                }
            }
            criterion.setSelectFields(fields);
        }
        criterion.addRestriction(Restriction.eq(fieldId, value));
        // No ACL is applied on this path, unlike findEntities.
        return findFirstSimple(criterion);
    }

    /**
     * Reads the header columns of an entity by id, without loading any linked entity.
     *
     * @param entityName the entity name
     * @param id the entity id
     * @return the field values, or null when not found
     * @throws DataException on data access failure
     */
    public static Map<String, Object> getEntitySimpleFieldsById(final String entityName, final String id)
            throws DataException {
        return findUniqueSimpleFieldsBy(entityName, FIELD_ID, id, null);
    }

    /**
     * Whether a row of the entity exists with the id.
     *
     * @param entityName the entity name
     * @param id the entity id
     * @return true when found
     * @throws DataException on data access failure
     */
    public static boolean isEntityExist(final String entityName, final String id) throws DataException {
        if (StringUtils.isEmpty(id)) {
            return false;
        }
        // Selects the id column alone.
        return findUniqueSimpleFieldsBy(entityName, FIELD_ID, id, Collections.singletonList(FIELD_ID)) != null;
    }

    /**
     * Loads an entity with its child collections and linked entities, from the entity cache when
     * held there. A cached entity is checked for read access.
     *
     * @param entityName the entity name
     * @param id the entity id
     * @return the entity or null
     * @throws DataDenyException when the cached entity may not be read
     * @throws DataException on data access failure
     */
    public static DynamicEntity getFullEntity(final String entityName, final String id) throws DataException {
        return getFullEntity(entityName, null, id);
    }

    /**
     * Loads an entity of the given definition version with its child collections and linked
     * entities; see {@link #getFullEntity(String, String)}.
     *
     * @param entityName the entity name
     * @param entityVersion the definition version, null for the latest
     * @param id the entity id
     * @return the entity or null
     * @throws DataException on data access failure
     */
    public static DynamicEntity getFullEntity(final String entityName, final Integer entityVersion,
            final String id) throws DataException {
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        // A cache hit skips EntityRetriever and its ACL, so read access is checked here instead.
        DynamicEntity entity = DynamicEntityCacheManager.get(entityName, id);
        if (entity != null) {
            checkDataAccess(entity, AccessRight.DATA_READONLY);
            return entity;
        }

        Criterion criterion = new Criterion(getEntityDefinition(entityName, entityVersion));
        criterion.addRestriction(Restriction.eq(FIELD_ID, id));
        entity = findUniqueBy(criterion, true);
        if (entity != null) {
            // Only full loads with children enter the cache, so a cached entity is always
            // complete. Header loads are never cached.
            DynamicEntityCacheManager.put(entity);
        }
        return entity;
    }

    /**
     * Loads an entity by id with its header fields and linked entities, without child
     * collections.
     *
     * @param entityName the entity name
     * @param id the entity id
     * @return the entity or null
     * @throws DataException on data access failure
     */
    public static DynamicEntity getEntityHeaderById(final String entityName, final String id) throws DataException {
        return getEntityHeaderById(entityName, null, id);
    }

    /**
     * Loads an entity of the given definition version by id, without child collections.
     *
     * @param entityName the entity name
     * @param entityVersion the definition version, null for the latest
     * @param id the entity id
     * @return the entity or null
     * @throws DataException on data access failure
     */
    public static DynamicEntity getEntityHeaderById(final String entityName, final Integer entityVersion,
            final String id) throws DataException {
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        Criterion criterion = new Criterion(getEntityDefinition(entityName, entityVersion));
        criterion.addRestriction(Restriction.eq(FIELD_ID, id));
        return findUniqueBy(criterion, false);
    }

    /**
     * Finds the latest version of the entity with the reference number.
     *
     * @param entityName the entity name
     * @param refNo the reference number
     * @param loadChild whether child collections are loaded
     * @return the entity or null
     * @throws DataException on data access failure
     */
    public static DynamicEntity getLatestEntityByRefNo(final String entityName, final String refNo,
            final boolean loadChild) throws DataException {
        EntityDefinition entityDef = getEntityDefinition(entityName, null);
        Criterion criterion = new Criterion(entityDef);
        criterion.addRestriction(Restriction.eq(FIELD_REF_NO, refNo));
        // Only entities with an isLatest field are narrowed. Without one, any version holding the
        // refNo may be returned.
        if (entityDef.getFieldDefinition(FIELD_IS_LATEST) != null) {
            criterion.addRestriction(Restriction.eq(FIELD_IS_LATEST, Boolean.TRUE));
        }
        return findUniqueBy(criterion, loadChild);
    }

    /**
     * Loads the entity as it was saved at a revision, from the stored revisions.
     *
     * @param entityName the entity name
     * @param id the entity id
     * @param revision the revision
     * @return the entity or null
     * @throws DataException on data access failure
     */
    public static DynamicEntity getEntityByDocRevision(final String entityName, final String id, final int revision)
            throws DataException {
        return DocRevisionModel.loadEntityByRevision(entityName, id, revision);
    }

    /**
     * Loads the archived copy of a document at a version. The archive is found through the
     * DocUnit record written when the version was archived; the current version is the document
     * itself.
     *
     * @param entity the document
     * @param version the version
     * @return the archived document or null
     * @throws DataException on data access failure
     */
    public static DynamicEntity getVersionEntity(final DynamicEntity entity, final Long version)
            throws DataException {
        if (entity == null || version == null) {
            return null;
        }
        // The current version is the document itself, so no DocUnit record is read.
        if (version.equals(entity.getVersion())) {
            return entity;
        }
        Criterion criterion = new Criterion(getEntityDefinition("DocUnit", null));
        criterion.addRestriction(Restriction.eq("refEntityName", entity.getEntityName()));
        criterion.addRestriction(Restriction.eq("docId", entity.getId()));
        criterion.addRestriction(Restriction.eq("docVersion", version));
        DynamicEntity docUnit = findUniqueBy(criterion, false);
        if (docUnit == null) {
            return null;
        }
        // The archive is a separate record of the same entity name whose id is the DocUnit's
        // unitId; it is loaded through the cache and read check.
        return getFullEntity(entity.getEntityName(), docUnit.getString("unitId"));
    }

    /**
     * Whether the document still holds the revision stored in the database, so saving it will not
     * overwrite a later change. A new document always does.
     *
     * A failure to read the stored revision is logged and answers false.
     *
     * @param doc the document
     * @return true when the stored revision equals the document's
     */
    public static boolean isDocLatestRevision(final DynamicEntity doc) {
        if (doc == null) {
            return false;
        }
        if (doc.isNewEntity()) {
            return true;
        }
        Map<String, Object> dbEntity;
        try {
            dbEntity = findUniqueSimpleFieldsBy(doc.getEntityName(), FIELD_ID, doc.getId(),
                    Collections.singletonList(FIELD_REVISION));
        } catch (DataException e) {
            // Logged, not thrown, so a read failure makes the caller treat the document as not
            // latest.
            LOGGER.error(e.getId(), "Failed to read the stored revision of " + doc.getEntityName() + "[id: "
                    + doc.getId() + "]", e);
            return false;
        }
        // A record that no longer exists is never latest.
        if (dbEntity == null) {
            return false;
        }
        Object dbRevision = dbEntity.get(FIELD_REVISION);
        // The column may come back as any Number or as text. A null revision becomes "null", and
        // unparsable text reads as 0.
        long stored = dbRevision instanceof Number ? ((Number) dbRevision).longValue()
                : NumberUtils.toLong(String.valueOf(dbRevision));
        // A document without a revision never counts as latest.
        return doc.getRevision() != null && doc.getRevision().longValue() == stored;
    }

    // ------------------------------------------------------------------ save and delete

    /**
     * Saves an entity with its linked and child entities; version archiving and version history
     * run in the background.
     *
     * @param entity the entity
     * @throws DataDenyException when the user may not edit the entity
     * @throws DataException on data access failure
     */
    public static void saveEntity(final DynamicEntity entity) throws DataException {
        saveEntity(entity, true, true);
    }

    /**
     * Saves an entity with its linked and child entities, inserting, updating or deleting by its
     * state. Afterwards the cached copy is dropped, the revision is stored when the entity tracks
     * revisions, and when a version-tracked document becomes confirmed (new, or with a changed
     * editing status or version) its version is archived and its version history built; an archive
     * copy (isLatest false) is not archived again.
     *
     * @param entity the entity
     * @param asyncArchiveDocVersion whether the version is archived in the background
     * @param asyncBuildVersionHistory whether the version history is built in the background
     * @throws DataDenyException when the user may not edit the entity
     * @throws DataException on data access failure
     */
    public static void saveEntity(final DynamicEntity entity, final boolean asyncArchiveDocVersion,
            final boolean asyncBuildVersionHistory) throws DataException {
        if (entity == null) {
            return;
        }
        // Deleting needs DATA_DELETABLE; any other save needs DATA_EDITABLE.
        checkDataAccess(entity, entity.isDeletedEntity() ? AccessRight.DATA_DELETABLE : AccessRight.DATA_EDITABLE);
        // Read before the save, from the new flag and the modified value map that describe this
        // save's changes.
        boolean deleted = entity.isDeletedEntity();
        // Archiving needs all of these: the entity is not deleted, version tracking is on, and the
        // status is confirmed. It must also not be an archive copy (a null isLatest counts as
        // latest). Finally, it must be new or have a changed editing status or version, so other
        // edits to a confirmed document do not archive it again.
        boolean confirmed = !deleted && isVersionTrackingEnabled(entity.getEntityName())
                && StringUtils.equals(entity.getString(FIELD_EDITING_STATUS), EntityConstants.EditingStatus.CONFIRMED)
                && !Boolean.FALSE.equals(entity.get(FIELD_IS_LATEST))
                && (entity.isNewEntity() || entity.getModifiedValueMap().containsKey(FIELD_EDITING_STATUS)
                        || entity.getModifiedValueMap().containsKey(FIELD_VERSION));

        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            List<DynamicEntity> entities = new ArrayList<DynamicEntity>();
            entities.add(entity);
            EntitySaver.save(conn, entities);
        } finally {
            DBUtility.close(conn);
        }

        // Reached only when the save succeeded; a failed save leaves the cached copy in place.
        DynamicEntityCacheManager.remove(entity);
        // A deleted entity gets no revision, archive or version history.
        if (deleted) {
            return;
        }

        DocRevisionModel.saveDocRevision(entity);
        if (confirmed) {
            // The version is archived before the version history is built.
            archiveDocVersion(entity, asyncArchiveDocVersion);
            DocHistoryHelper.saveVersionHistory(entity, asyncBuildVersionHistory);
        }
    }

    /**
     * Deletes an entity with its child entities.
     *
     * @param entity the entity
     * @throws DataException on data access failure
     */
    public static void deleteEntity(final DynamicEntity entity) throws DataException {
        if (entity == null) {
            return;
        }
        entity.setDeletedEntity();
        saveEntity(entity);
    }

    /**
     * Loads an entity with its children and deletes it; nothing happens when it is not found.
     *
     * @param entityName the entity name
     * @param id the entity id
     * @throws DataException on data access failure
     */
    public static void deleteEntity(final String entityName, final String id) throws DataException {
        // Loaded in full so the children are present when deleting; the load also applies the
        // cache and the read check.
        DynamicEntity entity = getFullEntity(entityName, id);
        if (entity != null) {
            deleteEntity(entity);
        }
    }

    /**
     * Deletes the rows of one entity on the connection, and those of its loaded children down to
     * the last level, and marks its children deleted, so that saving its collections afterwards
     * writes none of them again (of a many-to-many collection only the link rows go, when the
     * collection is saved). An entity that was never stored (new) has no rows.
     *
     * @param conn the connection
     * @param entity the entity
     * @throws DataException on data access failure
     */
    public static void deleteEntity(final Connection conn, final DynamicEntity entity) throws DataException {
        // A new entity has nothing stored, so neither it nor its children are touched.
        if (entity == null || entity.isNewEntity()) {
            return;
        }
        EntityDefinition entityDef = getEntityDefinition(entity.getEntityName(), entity.getEntityVersion());
        for (FieldDefinition fieldDef : EntityDefModel.getChildrenFieldDefinitions(entityDef)) {
            Collection<DynamicEntity> children = entity.getEntityCollection(fieldDef.getFieldId());
            if (CollectionUtils.isEmpty(children)) {
                continue;
            }
            for (DynamicEntity child : children) {
                // Every loaded child is marked deleted. Only children of a collection without a
                // refer table are deleted here, down to any depth. Those of a many-to-many
                // collection keep their rows.
                child.setDeletedEntity();
                if (StringUtils.isEmpty(fieldDef.getReferTable())) {
                    deleteEntity(conn, child);
                }
            }
        }

        LOGGER.debug("Delete entity " + entity.getEntityName() + "[id:" + entity.getId() + "]");
        DynamicEntityMapper mapper = getDynamicEntityMapper(conn);
        // Only the extra tables the definition has are touched.
        if (StringUtils.isNotEmpty(entityDef.getCustomTableName())) {
            mapper.deleteCustomFields(entity);
        }
        if (StringUtils.isNotEmpty(entityDef.getProductTableName())) {
            mapper.deleteProductFields(entity);
        }
        DynamicEntityCacheManager.remove(entity);
    }

    /**
     * Replaces the field values of the target with those of the source, keeping the target's id,
     * so saving the target writes the source content over the stored record.
     *
     * @param target the entity to change
     * @param source the entity holding the content
     * @throws DataException when the entity is not defined
     */
    public static void replaceEntityContent(final DynamicEntity target, final DynamicEntity source)
            throws DataException {
        EntityDefinition entityDef = getEntityDefinition(target.getEntityName(), target.getEntityVersion());
        for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            String fieldId = fieldDef.getFieldId();
            // The id is kept so saving updates the target's record. Values are put as they are, so
            // entity and collection values are shared with the source, not copied.
            if (!FIELD_ID.equals(fieldId)) {
                target.put(fieldId, source.get(fieldId));
            }
        }
    }

    /**
     * Copies a document for delivery to another domain: a new document with new children, sharing
     * the linked entities, except the entity fields listed, which are cleared so the copy keeps no
     * link to the sender's entities there.
     *
     * @param document the document
     * @param unRefFieldDefIds the entity field ids whose links are not kept
     * @return the copy
     * @throws DataException when the entity is not defined
     */
    public static DynamicEntity copyForDelivery(final DynamicEntity document, final List<String> unRefFieldDefIds)
            throws DataException {
        DynamicEntity copy = document.copy();
        if (CollectionUtils.isNotEmpty(unRefFieldDefIds)) {
            // Only entity fields in the list are cleared; a listed id of another field type is
            // ignored.
            clearUnreferencedFields(copy, unRefFieldDefIds);
        }
        return copy;
    }

    // ------------------------------------------------------------------ mapped queries

    /**
     * Runs a mapped select statement.
     *
     * @param queryId the statement id
     * @param params the parameters
     * @return the rows as entities
     * @throws DataException on data access failure
     */
    public static List<DynamicEntity> findByQuery(final String queryId, final Map<String, Object> params)
            throws DataException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            SqlSession session = DaoFactory.getSession(conn);
            // Rows are returned as mapped, without starting change tracking, unlike findEntities.
            return session.selectList(queryId, params);
        } catch (RuntimeException e) {
            throw new DataException("000001", "Failed to run query: " + queryId, e);
        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Runs a mapped insert statement.
     *
     * @param queryId the statement id
     * @param params the parameters
     * @return the number of rows inserted
     * @throws DataException on data access failure
     */
    public static int execInsertQuery(final String queryId, final Map<String, Object> params) throws DataException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            return DaoFactory.getSession(conn).insert(queryId, params);
        } catch (RuntimeException e) {
            throw new DataException("000001", "Failed to run insert: " + queryId, e);
        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Runs a mapped update statement.
     *
     * @param queryId the statement id
     * @param params the parameters
     * @return the number of rows updated
     * @throws DataException on data access failure
     */
    public static int execUpdateQuery(final String queryId, final Map<String, Object> params) throws DataException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            return DaoFactory.getSession(conn).update(queryId, params);
        } catch (RuntimeException e) {
            throw new DataException("000001", "Failed to run update: " + queryId, e);
        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Runs the query of a view. Each restriction and order list is rendered against the view
     * columns into the parameter "whereClause" followed by its key ("" for the main one); the
     * statement interceptor then narrows the select to the selected fields, drops denied fields,
     * joins custom fields and applies the row limit.
     *
     * @param view the view definition
     * @param queryId the statement id
     * @param restrictions restrictions by key
     * @param orders orders by key
     * @param selectFields the field ids to select; empty selects all
     * @param rowLimit the maximum number of rows, 0 or less for all
     * @param params extra parameters of the statement
     * @return the rows as entities
     * @throws DataException on data access failure
     */
    public static List<DynamicEntity> findByViewQuery(final ViewDefinition view, final String queryId,
            final Map<String, Restriction> restrictions, final Map<String, List<Order>> orders,
            final List<String> selectFields, final int rowLimit, final Map<String, Object> params)
            throws DataException {
        Map<String, Object> queryParams = buildViewQueryParams(view, restrictions, orders, params);
        queryParams.put("selectFields", selectFields);
        // A limit of 0 or less reads every row.
        RowBounds rowBounds = rowLimit > 0 ? new RowBounds(0, rowLimit) : RowBounds.DEFAULT;

        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            SqlSession session = DaoFactory.getSession(conn);
            return session.selectList(queryId, queryParams, rowBounds);
        } catch (RuntimeException e) {
            throw new DataException("000001", "Failed to run view query: " + queryId, e);
        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Counts the records of a view without any user search.
     *
     * @param viewName the view name
     * @return the number of records
     * @throws DataException when the view is not found or the query fails
     */
    public static Long findViewQueryCount(final String viewName) throws DataException {
        ViewDefinition view;
        try {
            view = ViewModel.getViewDefinitionByName(viewName);
        } catch (ActionException e) {
            throw new DataException(null, "Failed to load view: " + viewName, e);
        }
        if (view == null) {
            throw new DataException(null, "Not found view: " + viewName);
        }
        Map<String, Object> queryParams = buildViewQueryParams(view, null, null, null);
        // Tells the statement interceptor to return only the count, read below from
        // "metaDataCount".
        queryParams.put("selectCountOnly", Boolean.TRUE);

        List<DynamicEntity> result;
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            result = DaoFactory.getSession(conn).selectList(view.getQueryId(), queryParams);
        } catch (RuntimeException e) {
            throw new DataException("000001", "Failed to count view: " + viewName, e);
        } finally {
            DBUtility.close(conn);
        }
        // No row counts as 0.
        if (CollectionUtils.isEmpty(result) || result.get(0) == null) {
            return 0L;
        }
        Object count = result.get(0).get("metaDataCount");
        // A null count becomes "null" and reads as 0.
        return count instanceof Number ? ((Number) count).longValue() : NumberUtils.toLong(String.valueOf(count));
    }

    // ------------------------------------------------------------------ ACL

    /**
     * Builds the restriction of the records the current user has the access right on, from the
     * conditions of the default and the user's data rules. As security.acl.DataAuthorizer, a
     * record needs both a default and a user condition; for DATA_DENY any deny condition of
     * either side matches.
     *
     * @param entityName the entity name
     * @param entityVer the definition version
     * @param accessRight the access right
     * @return the restriction, or null when no condition grants it
     * @throws DataException when a condition cannot be converted
     */
    public static Restriction getACLRestriction(final String entityName, final int entityVer,
            final AccessRight accessRight) throws DataException {
        CntUser user = AuthenticationUtil.getUser();
        List<Condition> defaultConditions = DataSecurityUtil.getDefaultAccessConditions(user, entityName, entityVer,
                accessRight);
        List<Condition> userConditions = DataSecurityUtil.getUserAccessConditions(user, entityName, entityVer,
                accessRight);
        // Conditions are converted against a blank entity of the version and the current user, not
        // against any stored record.
        ExpressionContext context = new ExpressionContext(createDynamicEntity(entityName, entityVer));
        if (user != null) {
            context.setUser(user.getUserEntity());
        }
        if (accessRight == AccessRight.DATA_DENY) {
            // For DATA_DENY both sides are merged, default first, with equal conditions kept once.
            // Any one of them denies.
            Set<Condition> conditions = new LinkedHashSet<Condition>(defaultConditions);
            conditions.addAll(userConditions);
            return toACLRestriction(conditions, context);
        }
        // A granting right needs a condition on both sides; a missing side grants nothing.
        if (defaultConditions.isEmpty() || userConditions.isEmpty()) {
            return null;
        }
        // For example, default {A} and user {B, C} give A and (B or C).
        return Restriction.and(toACLRestriction(defaultConditions, context), toACLRestriction(userConditions, context));
    }

    /*
     * The conditions as one restriction, any of them matching; null when there is none.
     */
    private static Restriction toACLRestriction(final Collection<Condition> conditions,
            final ExpressionContext context) throws DataException {
        if (conditions.isEmpty()) {
            return null;
        }
        List<Restriction> restrictions = new ArrayList<Restriction>();
        for (Condition condition : conditions) {
            try {
                restrictions.add(ExpressionSQLConverter.toRestriction(condition.getExpression(), context));
            } catch (ExpressionException e) {
                throw new DataException(null, "Failed to convert condition " + condition.getId() + ": "
                        + condition.getExpression(), e);
            }
        }
        // A single condition is used without wrapping it in an or.
        return restrictions.size() == 1 ? restrictions.get(0) : Restriction.or(restrictions);
    }

    // ------------------------------------------------------------------ tracking settings

    /**
     * Whether the entity stores every saved revision.
     *
     * @param entityName the entity name
     * @return true when revision tracking is "all" or a positive number
     * @throws DataException when the definition cannot be read
     */
    public static boolean isRevisionCheckingEnabled(final String entityName) throws DataException {
        // The latest definition decides, whatever version an entity holds.
        EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
        return entityDef != null && isTrackingEnabled(entityDef.getRevisionTracking());
    }

    /**
     * Whether the entity archives its versions and builds version history.
     *
     * @param entityName the entity name
     * @return true when version tracking is "all" or a positive number
     * @throws DataException when the definition cannot be read
     */
    public static boolean isVersionTrackingEnabled(final String entityName) throws DataException {
        EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
        return entityDef != null && isTrackingEnabled(entityDef.getVersionTracking());
    }

    // ------------------------------------------------------------------ XML

    /**
     * Writes an entity as XML, the root node named by the entity name; managed entity fields and
     * children are written in full, other entity fields by id, revision and refNo.
     *
     * @param entity the entity
     * @return the XML
     * @throws DataException on conversion failure
     */
    public static String getEntityAsXml(final DynamicEntity entity) throws DataException {
        if (entity == null) {
            return null;
        }
        try {
            XStream xstream = createXStream(new com.core.cbx.xstream.converters.DynamicEntityConverter());
            // The alias names the root element after the entity; toDynamicEntityWithoutValidation
            // reads that name back.
            xstream.alias(entity.getEntityName(), entity.getClass());
            return xstream.toXML(entity);
        } catch (RuntimeException e) {
            throw new DataException(null, "Failed to write entity as XML: " + entity.getEntityName(), e);
        }
    }

    /**
     * Loads a full entity and writes it as XML; see {@link #getEntityAsXml(DynamicEntity)}.
     *
     * @param entityName the entity name
     * @param entityVersion the definition version
     * @param id the entity id
     * @return the XML, or null when the entity is not found
     * @throws DataException on data access or conversion failure
     */
    public static String getEntityAsXml(final String entityName, final Integer entityVersion, final String id)
            throws DataException {
        return getEntityAsXml(getFullEntity(entityName, entityVersion, id));
    }

    /**
     * Reads an entity written by {@link #getEntityAsXml(DynamicEntity)} and validates its values by
     * their field definitions.
     *
     * @param entityName the entity name
     * @param entityVersion the definition version
     * @param xml the XML
     * @return the entity
     * @throws DataException when the XML cannot be read or a value is not valid
     */
    public static DynamicEntity toDynamicEntity(final String entityName, final Integer entityVersion,
            final String xml) throws DataException {
        DynamicEntity entity = toDynamicEntityWithoutValidation(entityName, entityVersion, xml);
        Map<String, String> errors = new HashMap<String, String>();
        // The errors map collects every failing field, and all of them go into the exception
        // message.
        if (!ValidationModel.validateEntity(getEntityDefinition(entityName, entityVersion), entity, errors)) {
            throw new DataException(null, "Invalid " + entityName + " values: " + errors);
        }
        return entity;
    }

    /**
     * Reads an entity written by {@link #getEntityAsXml(DynamicEntity)}.
     *
     * @param entityName the entity name
     * @param entityVersion the definition version
     * @param xml the XML
     * @return the entity
     * @throws DataException when the XML cannot be read
     */
    public static DynamicEntity toDynamicEntityWithoutValidation(final String entityName,
            final Integer entityVersion, final String xml) throws DataException {
        // Only checks that the entity is defined, throwing otherwise; the definition itself is not
        // used.
        getEntityDefinition(entityName, entityVersion);
        try {
            XStream xstream = createXStream(new com.core.cbx.xstream.converters.DynamicEntityConverter());
            // The root element names the entity written, which may differ from entityName (a CPM
            // event carries its tasks under the name of the task's document).
            HierarchicalStreamReader reader = new DomDriver().createReader(new StringReader(xml));
            // The root name is aliased to the implementation class, so any root element is read as
            // a DynamicEntityImp.
            xstream.alias(reader.getNodeName(), DynamicEntityImp.class);
            return (DynamicEntity) xstream.unmarshal(reader);
        } catch (RuntimeException e) {
            throw new DataException(null, "Failed to read " + entityName + " from XML", e);
        }
    }

    /**
     * Writes a document as integration XML with its referenced entities in an appendix.
     *
     * @param entity the document
     * @return the XML
     * @throws DataException on conversion failure
     */
    public static String toFullXml(final DynamicEntity entity) throws DataException {
        return toIntegrationXml(entity, true);
    }

    /**
     * Writes a document as integration XML without the appendix of referenced entities.
     *
     * @param entity the document
     * @return the XML
     * @throws DataException on conversion failure
     */
    public static String toLightXml(final DynamicEntity entity) throws DataException {
        return toIntegrationXml(entity, false);
    }

    // ------------------------------------------------------------------ internal

    /*
     * The definition of the entity at the version (null for the latest); an unknown entity is an
     * error.
     */
    private static EntityDefinition getEntityDefinition(final String entityName, final Integer entityVersion)
            throws DataException {
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityName, entityVersion);
        if (entityDef == null) {
            throw new DataException(null, "Not found entity definition: " + entityName
                    + (entityVersion == null ? "" : "[ver: " + entityVersion + "]"));
        }
        return entityDef;
    }

    /*
     * Reads the criterion's columns of the first matching row, without ACL and without loading
     * linked entities.
     */
    private static Map<String, Object> findFirstSimple(final Criterion criterion) throws DataException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            List<DynamicEntity> result = getDynamicEntityMapper(conn).findEntitesByCriterion(criterion);
            if (CollectionUtils.isEmpty(result)) {
                return null;
            }
            initiate(result);
            return result.get(0);
        } finally {
            DBUtility.close(conn);
        }
    }

    /*
     * Starts change tracking on loaded entities and on the entities in their fields, each once.
     */
    private static void initiate(final Collection<? extends DynamicEntity> entities) {
        // Identity, not equals, decides what was seen. Two distinct loaded entities that compare
        // equal are each initiated, and a cycle of entities stops at its second visit.
        Map<DynamicEntity, Boolean> visited = new IdentityHashMap<DynamicEntity, Boolean>();
        for (DynamicEntity entity : entities) {
            initiate(entity, visited);
        }
    }

    private static void initiate(final DynamicEntity entity, final Map<DynamicEntity, Boolean> visited) {
        // put returns the earlier mapping, so a non-null result means this entity was already
        // handled.
        if (entity == null || visited.put(entity, Boolean.TRUE) != null) {
            return;
        }
        for (Object value : new ArrayList<Object>(entity.values())) {
            if (value instanceof DynamicEntity) {
                initiate((DynamicEntity) value, visited);
            } else if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    if (item instanceof DynamicEntity) {
                        initiate((DynamicEntity) item, visited);
                    }
                }
            }
        }
        // Nested entities are initiated before the entity holding them.
        entity.setInitiated();
    }

    /*
     * Work without a logged-in user, backend processes and entities other than main entities are
     * not checked.
     */
    private static void checkDataAccess(final DynamicEntity entity, final AccessRight accessRight)
            throws DataException {
        CntUser user = AuthenticationUtil.getUser();
        if (user == null || AuthorizationUtil.skipAuthorizationChecking()
                || !EntityDefManager.isMainEntity(entity.getEntityName())) {
            return;
        }
        if (!DataSecurityUtil.hasAccess(user, entity, accessRight)) {
            throw new DataDenyException("No " + accessRight + " right on " + entity.getEntityName() + "[id: "
                    + entity.getId() + "]");
        }
    }

    private static boolean isTrackingEnabled(final String tracking) {
        // "all" in any case, or a positive integer, turns tracking on. For example, "5" is on,
        // while "0", blank, null or other text give -1 or less and are off.
        return StringUtils.equalsIgnoreCase(tracking, HistoryConstants.OPTION_ALL) || NumberUtils.toInt(tracking, -1) > 0;
    }

    /*
     * Archives the document's version through the VersionAndHistory command, queued or run now.
     */
    private static void archiveDocVersion(final DynamicEntity entity, final boolean async) throws DataException {
        Command command = new Command();
        // Each command gets a new id.
        command.setId(UUIDGenerator.getUUID());
        command.setCommandType(DocVersionAndHistoryHandler.COMMAND_TYPE);
        command.setDomainId(AuthenticationUtil.getUserCurrentDomainId());
        CntUser user = AuthenticationUtil.getUser();
        if (user != null) {
            command.setLoginId(user.getUsername());
        }
        command.setReference(entity.getId());
        command.setReference1(DocVersionAndHistoryHandler.MESSAGE_TYPE_ARCHIVE_VERSION);
        List<String> payloads = new ArrayList<String>();
        // The entity is serialized and Base64-encoded, so the payload travels as text.
        payloads.add(Base64.encodeBase64String(SerializationManager.serialize(entity)));
        command.setPayloads(payloads);

        if (async) {
            DocVersionHelper.sendArchivingVersionCommand(command);
        } else {
            // Run now, in this thread, with an empty context map.
            new DocVersionAndHistoryHandler().processMessage(command, new HashMap<String, Object>());
        }
    }

    /*
     * Clears the listed entity fields of the entity and of its children at any depth.
     */
    private static void clearUnreferencedFields(final DynamicEntity entity, final List<String> fieldIds)
            throws DataException {
        EntityDefinition entityDef = getEntityDefinition(entity.getEntityName(), entity.getEntityVersion());
        for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            String fieldId = fieldDef.getFieldId();
            if (EntityDefModel.isEntityType(fieldDef.getFieldType()) && fieldIds.contains(fieldId)) {
                entity.put(fieldId, null);
            } else if (EntityDefModel.isChildrenType(fieldDef.getFieldType())) {
                Collection<DynamicEntity> children = entity.getEntityCollection(fieldId);
                if (children != null) {
                    for (DynamicEntity child : children) {
                        clearUnreferencedFields(child, fieldIds);
                    }
                }
            }
        }
    }

    /*
     * The parameters of a view query: the caller's parameters, one where clause per restriction
     * or order key, and what the statement interceptor needs (view id, custom field columns,
     * entity name and denied fields).
     */
    private static Map<String, Object> buildViewQueryParams(final ViewDefinition view,
            final Map<String, Restriction> restrictions, final Map<String, List<Order>> orders,
            final Map<String, Object> params) throws DataException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        if (params != null) {
            // The caller's parameters go in first, so a key of the same name set below replaces
            // them.
            queryParams.putAll(params);
        }

        Set<String> keys = new LinkedHashSet<String>();
        // The main key "" is always present, so the main where clause parameter exists even with
        // no restrictions. The set keeps each key once when it has both a restriction and orders.
        keys.add("");
        if (restrictions != null) {
            keys.addAll(restrictions.keySet());
        }
        if (orders != null) {
            keys.addAll(orders.keySet());
        }
        for (String key : keys) {
            Restriction restriction = restrictions == null ? null : restrictions.get(key);
            List<Order> keyOrders = orders == null ? null : orders.get(key);
            // Either part may be null for a key. For example, key "2" with only orders gives
            // parameter KEY_WHERE_CLAUSE + "2" holding just those orders.
            queryParams.put(KEY_WHERE_CLAUSE + key, RestrictionHelper.toViewWhereClause(view, restriction, keyOrders));
        }

        queryParams.put("viewId", view.getId());
        List<ViewColumn> customFields = new ArrayList<ViewColumn>();
        for (ViewColumn column : view.getColumns()) {
            // Custom fields are recognised only by the "CF_" prefix of the column's field id.
            if (StringUtils.startsWith(column.getFieldId(), CUSTOM_FIELD_COLUMN_PREFIX)) {
                customFields.add(column);
            }
        }
        queryParams.put("customFields", customFields);

        String entityName = EntityDefManager.getMainEntityNameInModule(view.getModuleId());
        // Denied fields are passed only when authorization applies and the view's module has a
        // main entity with a known version.
        if (StringUtils.isNotEmpty(entityName) && !AuthorizationUtil.skipAuthorizationChecking()) {
            Integer entityVersion = EntityDefManager.getLatestEntityVersion(entityName);
            if (entityVersion != null) {
                queryParams.put("entityName", entityName);
                queryParams.put("deniedFields", DataSecurityUtil.getDeniedFields(entityName, entityVersion));
            }
        }
        return queryParams;
    }

    private static String toIntegrationXml(final DynamicEntity entity, final boolean full) throws DataException {
        if (entity == null) {
            return null;
        }
        try {
            XStream xstream = createXStream(new com.core.cbx.integration.xml.DynamicEntityConverter(full));
            xstream.alias(entity.getEntityName(), entity.getClass());
            return xstream.toXML(entity);
        } catch (RuntimeException e) {
            throw new DataException(null, "Failed to write integration XML: " + entity.getEntityName(), e);
        }
    }

    /*
     * An XStream writing and reading entities through the given converter, without references;
     * reading only builds types of this code base. The DOM driver keeps the attributes of a node
     * readable after its children, which the entity converter reads last.
     */
    private static XStream createXStream(final Converter converter) {
        XStream xstream = new XStream(new DomDriver());
        // Default security first forbids all types. The "**" wildcard then allows every type in
        // com.core.cbx and its subpackages.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[] {"com.core.cbx.**"});
        // Without references, an object met twice is written twice, and a cycle of objects makes
        // XStream throw.
        xstream.setMode(XStream.NO_REFERENCES);
        // The very high priority makes this converter win over XStream's map and reflection
        // converters for entities.
        xstream.registerConverter(converter, XStream.PRIORITY_VERY_HIGH);
        return xstream;
    }
}
