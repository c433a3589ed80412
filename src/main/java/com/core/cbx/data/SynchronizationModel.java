/*
 * Rewrites a source document tree so it can be delivered into a target domain. The header and each
 * nested entity field are matched by reference number against the latest records there. Depending
 * on a sync mode taken from the params map, each one is kept as new, replaced by the stored copy,
 * or turned into an update of it. Codelist values and SelectionField references are re-pointed at
 * the target domain's equivalents. synchronizeDocument drives the work: the header first, then a
 * recursive walk of sub-entities that share one working params map, which also gathers modified
 * entities from unmanaged fields for the caller.
 */
package com.core.cbx.data;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Synchronizes a document and its sub-entities into a target domain, including its codelist and selection fields.
 */
public final class SynchronizationModel {

    /**
     * Params key whose Integer value is the sync mode for the document header; sub-entity modes
     * are keyed by each field definition's id instead.
     */
    public static final String KEY_DOC_HEADER = "$docHeader";
    public static final String SYNC_MODE = "synchronizeMode";

    /**
     * Sync mode values, compared against the Integer read from params: 0 makes the entity new
     * without looking in the target domain, 1 turns it into the next version of the matching
     * target record, and 2 replaces its content with that record's. Any other value leaves the
     * entity unchanged once a match is found.
     */
    public static final int MODE_SKIP_SYNC_CREATE_NEW = 0;
    public static final int MODE_UPDATE_TO_LATEST = 1;
    public static final int MODE_RETAIN_EXIST = 2;


    /**
     * Params key holding an Integer delivery type; TYPE_EXTERNAL_DOMAIN_DELIVERY here makes
     * isExternalDomainDelivery true for every entity.
     */
    public static final String DELIVERY_TYPE = "$deliveryType";


    /**
     * optional output with value = List<DynamicEntity>
     */
    public static final String RESULT_UNMANAGED_MODIFIED_ENTITIES = "$unmanagedModifiedEntities";

    /**
     * Only 0 is tested directly, so for any other value, or none, isExternalDomainDelivery depends
     * on the entity's own domain and hub domain.
     */
    public static final int TYPE_EXTERNAL_DOMAIN_DELIVERY = 0;
    public static final int TYPE_CROSS_DOMAIN_DELIVERY = 1;

    private static final CNTLogger LOGGER = LogFactory.getLogger(SynchronizationModel.class);

    /**
     * Working-map key for the ids already added to the unmanaged modified list, so an entity
     * reached through several fields is listed once.
     */
    private static final String PARAM_UNMANAGED_MODIFIED_ENTITY_IDS = "unmanagedModifiedEntityIds";

    private SynchronizationModel() {

    }

    /**
     * Returns the source document unchanged when params is null or empty; otherwise returns the
     * synchronized header with its sub-entity fields replaced in place. params must hold
     * KEY_DOC_HEADER and must be writable, because the result list is put back into it.
     */
    public static DynamicEntity synchronizeDocument(DynamicEntity srcDocument, String targetDomainId,
            Map<String, Object> params) throws DataException {
        if (MapUtils.isEmpty(params)) {
            return srcDocument;
        }

        // Working copy, so the internal keys added and removed below do not alter the caller's map
        // until the result is copied back.
        Map<String, Object> pParams = new HashMap<String, Object>();
        pParams.putAll(params);

        pParams.put(SynchronizationModel.RESULT_UNMANAGED_MODIFIED_ENTITIES, new ArrayList<DynamicEntity>());
        pParams.put(PARAM_UNMANAGED_MODIFIED_ENTITY_IDS, new HashSet<String>());

        Integer deliveryType = (Integer) pParams.get(SynchronizationModel.DELIVERY_TYPE);

        // Synchronize document header
        DynamicEntity syncDocument = synchronizeDocHeader(srcDocument, targetDomainId, deliveryType, pParams);
        // The header mode is dropped from the working copy once used; sub-entity modes are looked
        // up by field definition ids.
        pParams.remove(SynchronizationModel.KEY_DOC_HEADER);

        // Synchronize document sub-entities
        synchronizeDocSubEntities(syncDocument, targetDomainId, deliveryType, pParams);

        // Only the result list goes back to the caller; the id set stays in the working copy.
        params.put(SynchronizationModel.RESULT_UNMANAGED_MODIFIED_ENTITIES, pParams.get(SynchronizationModel.RESULT_UNMANAGED_MODIFIED_ENTITIES));

        return syncDocument;
    }

    /**
     * Copies one status field from the reference document onto the latest recipient copy with the
     * same refNo and saves it with its version raised by one, e.g. 3 becomes 4, and a null version
     * becomes 0. A matching recipient document is expected to exist.
     */
    public static void synchronizeDocumentStatus(DynamicEntity refDocument, String targetDomainId, String statusFieldID) throws DataException {
        DynamicEntity dbEntity = getLatestRecipientDocByRefNo(refDocument.getEntityName(), targetDomainId, refDocument.getReference(), Boolean.TRUE);

        Long docVersion = dbEntity.getVersion();
        Long upgradeDocVersion = docVersion == null ? 0L : docVersion + 1L;

        dbEntity.putValue(statusFieldID, refDocument.getString(statusFieldID));
        dbEntity.setVersion(upgradeDocVersion);

        DynamicEntityModel.saveEntity(dbEntity);

        LOGGER.debug("Synchronize document status: [status field ID: " + statusFieldID + ", " + "updated documnet: " + dbEntity.getId() + ", "
                + "reference documnet: " + refDocument.getId() + "]");

    }

    /**
     * Looks up the latest record in the recipient domain whose hub is the current user's working
     * domain; when nothing matches, the result is whatever findUniqueBy returns.
     */
    private static DynamicEntity getLatestRecipientDocByRefNo(String entityName, String recipientDomainId, String refNo, boolean loadChild)
            throws DataException {

        Criterion criterion = new Criterion(entityName);
        // One reference no is expected to match at most one document under the below condition.
        criterion.addRestriction(Restriction.eq("domainId", recipientDomainId));
        criterion.addRestriction(Restriction.eq("hubDomainId", AuthenticationUtil.getUserWorkingDomainId()));
        criterion.addRestriction(Restriction.eq("refNo", refNo));
        criterion.addRestriction(Restriction.eq("isLatest", Boolean.TRUE));

        return DynamicEntityModel.findUniqueBy(criterion, loadChild);
    }

    /**
     * Like the recipient lookup, but the target domain is also the hub domain; this is the lookup
     * used for cross-domain delivery.
     */
    private static DynamicEntity getLatestCrossDomainEntityByRefNo(String entityName, String targetDomainId, String refNo, boolean loadChild)
            throws DataException {
        Criterion criterion = new Criterion(entityName);
        criterion.addRestriction(Restriction.eq("domainId", targetDomainId));
        criterion.addRestriction(Restriction.eq("hubDomainId", targetDomainId));
        criterion.addRestriction(Restriction.eq("refNo", refNo));
        criterion.addRestriction(Restriction.eq("isLatest", Boolean.TRUE));

        return DynamicEntityModel.findUniqueBy(criterion, loadChild);
    }

    /**
     * Throws when the header mode is missing, so a params map without KEY_DOC_HEADER fails before
     * any sub-entity is touched.
     */
    private static DynamicEntity synchronizeDocHeader(DynamicEntity document, String targetDomainId, Integer deliveryType, Map<String, Object> params)
            throws DataException {
        Integer docHeaderSyncMode = (Integer) params.get(SynchronizationModel.KEY_DOC_HEADER);
        if (docHeaderSyncMode == null) {
            throw new DataException("Synchronization mode for documnet header should not be null");
        }

        return synchronizeEntity(document, targetDomainId, deliveryType, docHeaderSyncMode);
    }

    private static void synchronizeDocSubEntities(DynamicEntity entity, String targetDomainId, Integer deliveryType, Map<String, Object> params)
            throws DataException {
        // A fresh set per document, so objects seen in an earlier call are not skipped.
        Set<Integer> visitedEntityHashes = new HashSet<Integer>();
        synchronizeDocSubEntities(entity, targetDomainId, deliveryType, params, visitedEntityHashes);
    }

    /**
     * Walks every field of the parent's definition. Non-selection collections are rebuilt with
     * each child synchronized and recursed into, and single entity fields are replaced by their
     * synchronized form. Selection collections are synchronized item by item in place.
     */
    private static void synchronizeDocSubEntities(DynamicEntity parentEntity, String targetDomainId, Integer deliveryType, Map<String, Object> params,
            Set<Integer> visitedEntityHashes) throws DataException {
        // Identity hash, not equals, marks objects already walked, so a graph that refers back to
        // an ancestor does not recurse forever.
        if (visitedEntityHashes.contains(System.identityHashCode(parentEntity))) {
            return;
        }

        visitedEntityHashes.add(System.identityHashCode(parentEntity));

        String entityName = parentEntity.getEntityName();
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityName, parentEntity.getEntityVersion());

        for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            String fieldId = fieldDef.getFieldId();
            String fieldType = fieldDef.getFieldType();
            Object fieldObj = parentEntity.get(fieldId);

            if (fieldObj == null) {
                continue;
            }

            if (fieldObj instanceof Collection) {
                if (CollectionUtils.isNotEmpty((Collection<?>) fieldObj)) {
                    LOGGER.debug("synchronize collection: " + "[fieldId: " + fieldId + "]" + "[fieldType: " + fieldType + "]");
                }

                boolean isSelection = EntityDefModel.isSelectionFieldType(fieldType);

                // Keep track of entities to construct so we can replace whole collection.
                // This is only done in case of !isSelection.
                List<DynamicEntity> entities = new ArrayList<DynamicEntity>();

                // The rebuilt list keeps the children in the same order as the original
                // collection.
                for (DynamicEntity childEntity : (Collection<DynamicEntity>) fieldObj) {
                    if (childEntity.isDeletedEntity()) {
                        // Do nothing, cannot update deleted entity, and cannot get reference from deleted entity.
                        LOGGER.debug(childEntity.getEntityName() + ": " + childEntity.getId() + " is Deleted entity. Skip synchronize this entity in collection.");

                        // For selection remember, don't include in list.
                        if (!isSelection) {
                            // Deleted children are kept as they are so the replacement list does
                            // not drop them; selection collections are not rebuilt, so they need
                            // no copy.
                            entities.add(childEntity);
                        }

                        continue;
                    }
                    // Recurse
                    if (isSelection) {
                        // Selection items are changed in place by swapping their ref, so no
                        // replacement entry is recorded.
                        synchronizeSelectionField(childEntity, targetDomainId, deliveryType);
                    } else {
                        // A null mode from params means synchronizeEntity only maps codelist
                        // fields and returns the child itself.
                        Integer syncMode = (Integer) params.get(fieldDef.getId());
                        DynamicEntity syncEntity = synchronizeEntity(childEntity, targetDomainId, deliveryType, syncMode);

                        addToUnmanagedModifiedEntityList(syncEntity, fieldDef, params);

                        // Recursion goes into the returned entity, which in update mode can be the
                        // database record rather than the child.
                        synchronizeDocSubEntities(syncEntity, targetDomainId, deliveryType, params, visitedEntityHashes);

                        entities.add(syncEntity);
                    }
                }
                if (!isSelection) {
                    // Replace collection with new collection also containing the skipped deleted entities.
                    parentEntity.put(fieldId, entities);
                }

            } else if (EntityDefModel.isEntityType(fieldType) && fieldObj instanceof DynamicEntity) {
                DynamicEntity entity = (DynamicEntity) fieldObj;
                // Unlike in collections, a deleted single entity is left untouched in the field
                // and is not recursed into.
                if (entity.isDeletedEntity()) {
                    // Do nothing, cannot update deleted entity, and cannot get reference from deleted entity.
                    LOGGER.debug(entityName + ": " + entity.getId() + " is Deleted entity. Skip synchronize this entity.");
                    // The deleted entity is left in place and the remaining fields are still
                    // synchronized.
                    continue;
                }

                // Recurse
                Integer syncMode = (Integer) params.get(fieldDef.getId());
                DynamicEntity syncEntity = synchronizeEntity(entity, targetDomainId, deliveryType, syncMode);

                addToUnmanagedModifiedEntityList(syncEntity, fieldDef, params);

                synchronizeDocSubEntities(syncEntity, targetDomainId, deliveryType, params, visitedEntityHashes);

                // Always written back, since synchronizeEntity may return a different object than
                // the one in the field.
                parentEntity.put(fieldId, syncEntity);
            }
        }
    }

    /**
     * Adds the entity to the caller-visible result list only when its field's mode is
     * MODE_UPDATE_TO_LATEST, the entity is flagged modified and the field is not managed.
     * processedIds stops an id from being added twice. A field without a mode adds nothing.
     */
    private static void addToUnmanagedModifiedEntityList(DynamicEntity syncEntity, FieldDefinition fieldDef, Map<String, Object> params) throws DataException{
        Integer syncMode = (Integer) params.get(fieldDef.getId());
        List<DynamicEntity> unmanagedModifiedEntities = (List<DynamicEntity>)params.get(RESULT_UNMANAGED_MODIFIED_ENTITIES);
        HashSet<String> processedIds = (HashSet<String>) params.get(PARAM_UNMANAGED_MODIFIED_ENTITY_IDS);

        if(syncMode == null){
            return;
        }

        if (syncMode == SynchronizationModel.MODE_UPDATE_TO_LATEST && syncEntity.isModifiedEntity() && !fieldDef.getManaged()) {
            if(!processedIds.contains(syncEntity.getId())){
                LOGGER.debug("Add entity into RESULT_UNMANAGED_MODIFIED_ENTITIES: [" + syncEntity.getEntityName() + ": " + syncEntity.getId() + "]");
                unmanagedModifiedEntities.add(syncEntity);
                processedIds.add(syncEntity.getId());
            }
        }
    }

    /**
     * Maps codelist fields first whatever the mode, then resolves the entity against the latest
     * recipient record with its refNo. Returns the same entity, except in update mode when it ends
     * up modified; in that case the database entity carrying the synchronized content is returned
     * instead.
     */
    private static DynamicEntity synchronizeEntity(DynamicEntity entity, String targetDomainId, Integer deliveryType, Integer syncMode)
            throws DataException {
        synchronizeCodelistFields(entity, targetDomainId, deliveryType);

        if (syncMode == null) {
            return entity;
        }

        LOGGER.debug("synchronize entity<" + entity.getEntityName() + ">: " + entity.getId() + " using mode: " + syncMode);

        if (syncMode == SynchronizationModel.MODE_SKIP_SYNC_CREATE_NEW) {
            markAsNewEntity(entity);
            return entity;
        }

        // This lookup runs for every mode other than 0, and a miss turns the entity into a new one
        // whatever the mode.
        DynamicEntity dbEntity = getLatestRecipientDocByRefNo(entity.getEntityName(), targetDomainId, entity.getReference(), Boolean.TRUE);
        if (dbEntity == null) {
            LOGGER.debug("Database entity<" + entity.getEntityName() + ">: " + entity.getReference() + "in domain: " + targetDomainId
                    + " not found. Mark as new entity.");
            markAsNewEntity(entity);
            return entity;
        }

        LOGGER.debug("synchronize with database entity<" + dbEntity.getEntityName() + ">: " + dbEntity.getId() + " in domain: " + targetDomainId);

        if (syncMode == SynchronizationModel.MODE_UPDATE_TO_LATEST) {
            updateToLatestEntity(entity, dbEntity);
            if(entity.isModifiedEntity()){
                // copy the synchronized content into the database entity and return that instead
                DynamicEntityModel.replaceEntityContent(dbEntity, entity);

                // Status, document status, editing status, version and revision are set from the
                // synchronized entity after the content copy, so the returned record carries them.
                dbEntity.put("status", entity.getString("status"));
                dbEntity.put("docStatus", entity.getString("docStatus"));
                dbEntity.put("editingStatus", entity.getString("editingStatus"));

                // Example: a database record at version 5 gives the entity version 6 in
                // updateToLatestEntity, and that 6 is written back here.
                dbEntity.setVersion(entity.getVersion());
                dbEntity.setRevision(entity.getRevision());

                return dbEntity;
            }
        } else if (syncMode == SynchronizationModel.MODE_RETAIN_EXIST) {
            retainExistingEntity(entity, dbEntity);
        }

        return entity;
    }

    /**
     * Prepares an entity to be inserted: the revision is cleared, it is marked latest, the
     * creation and update timestamps are removed, and its flags are reset to new.
     */
    private static void markAsNewEntity(DynamicEntity entity) {
        entity.setRevision(null);
        entity.put("isLatest", Boolean.TRUE);

        entity.remove("createdOn");
        entity.remove("updatedOn");

        entity.clearModifiedFlag();
        entity.setNewEnity();
    }

    /**
     * Turns the entity into the next version of the database record by taking that record's id and
     * revision and its version plus one. Flags are reset first so the entity ends up marked only
     * as modified.
     */
    private static void updateToLatestEntity(DynamicEntity entity, DynamicEntity dbEntity) throws DataException {
        entity.clearModifiedFlag();
        entity.setModifiedEntity();
        entity.setVersion(dbEntity.getVersion() + 1L);

        entity.setRevision(dbEntity.getRevision());
        entity.put("isLatest", Boolean.TRUE);
        entity.setId(dbEntity.getId());
        LOGGER.debug(String.format("entity: %s, revision: %d, version: %d", entity.getEntityName(), entity.getRevision(), entity.getVersion()));
    }

    /**
     * Discards the incoming content entirely in favour of the stored record's, then clears the
     * modified flag so the result is not treated as changed.
     */
    private static void retainExistingEntity(DynamicEntity entity, DynamicEntity dbEntity) throws DataException {
        entity.clear();
        entity.putAll(dbEntity);

        entity.clearModifiedFlag();
    }

    /**
     * Used when a selection's ref cannot be mapped; only the flag is cleared, and the ref still
     * points at the source entity.
     */
    private static void markAsUnusedEntity(DynamicEntity entity) {
        // mark as unmodified
        entity.clearModifiedFlag();
    }

    /**
     * Swaps each codelist-typed field value for the target domain's matching item, and does
     * nothing for external delivery. Non-entity values are left alone, and a value with no match
     * in the target domain becomes null.
     */
    private static void synchronizeCodelistFields(DynamicEntity entity, String targetDomainId, Integer deliveryType) throws DataException {

        if (isExternalDomainDelivery(entity, deliveryType)) {
            return;
        }

        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(), entity.getEntityVersion());

        LOGGER.debug("Synchronize codelist fields for " + entityDef.getEntityName());

        List<FieldDefinition> codelistFieldDefs = EntityDefManager.getDataTypeFieldDefinitions(entityDef.getEntityName(), entityDef.getEntityVersion(),
                "codelist");

        if (CollectionUtils.isEmpty(codelistFieldDefs)) {
            LOGGER.debug("No codelist fields defined. skip synchronize codelist");
            return;
        }

        for (FieldDefinition fieldDef : codelistFieldDefs) {
            String fieldId = fieldDef.getFieldId();

            Object fieldObj = entity.get(fieldId);
            if (!(fieldObj instanceof DynamicEntity)) {
                continue;
            }

            DynamicEntity targetCodelist = getTargetDomainCodelist((DynamicEntity) fieldObj, targetDomainId);
            entity.put(fieldId, targetCodelist);
        }
    }

    // Returns null when the target domain has no codelist item with the same book and code.
    private static DynamicEntity getTargetDomainCodelist(DynamicEntity codelist, String targetDomainId) throws DataException {
        DynamicEntity targetCodelist = null;

        // The item's parentId names its codelist book; the target item is found by that book's
        // name and version plus the item's code.
        DynamicEntity codelistBook = CodelistManager.loadCodelistById(codelist.getString("parentId"));

        targetCodelist = CodelistManager.loadCodelistItem(codelistBook.getString("name"), targetDomainId, codelistBook.getVersion().intValue(),
                codelist.getString("code"));

        if (targetCodelist == null) {
            LOGGER.debug("synchronize codelist fail: cannot find target codelist");
        }

        return targetCodelist;
    }

    /**
     * Only SelectionField entities that have a ref are handled; others return untouched. External
     * delivery of an entity type marked for external use keeps the original ref. Otherwise the ref
     * is re-pointed according to its entity name: Codelist, FreeText, or any other entity.
     */
    private static void synchronizeSelectionField(DynamicEntity selection, String targetDomainId, Integer deliveryType) throws DataException {
        if (!StringUtils.equals(selection.getEntityName(), "SelectionField")) {
            return;
        }

        DynamicEntity refEntity = selection.getEntity("ref");
        if (refEntity == null) {
            return;
        }

        String refEntityName = refEntity.getEntityName();

        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(refEntityName, refEntity.getEntityVersion());

        // do nothing, keep references to entities available for external delivery
        if (isExternalDomainDelivery(selection, deliveryType) && entityDef.isForExternal()) {
            return;
        }

        LOGGER.debug("synchronize SelectionField: " + "[src id: " + selection.getId() + "," + " Ref entity: " + refEntityName + ", " + "refId: "
                + refEntity.getId() + "] " + "with " + " target domain: " + targetDomainId);

        if (StringUtils.equals(refEntityName, "Codelist")) {
            synchronizeCodelistTypeSelection(selection, targetDomainId, refEntity);
        } else if (StringUtils.equals(refEntityName, "FreeText")) {
            synchronizeFreeTextTypeSelection(selection, targetDomainId, refEntity);
        } else {
            synchronizeEntityTypeSelection(selection, targetDomainId, deliveryType, refEntity);
        }
    }

    /**
     * When there is no match, the selection is marked unused and keeps its original ref.
     */
    private static void synchronizeCodelistTypeSelection(DynamicEntity selection, String targetDomainId, DynamicEntity codelist) throws DataException {
        DynamicEntity targetCodelist = getTargetDomainCodelist(codelist, targetDomainId);
        if (targetCodelist == null) {
            LOGGER.debug("synchronize codelist type selection fail: cannot find target codelist");
            markAsUnusedEntity(selection);
            return;
        }

        selection.put("ref", targetCodelist);
    }

    /**
     * Reuses a FreeText in the target domain with identical content, or saves a copy there right
     * away when none exists, so the selection's ref always ends up set.
     */
    private static void synchronizeFreeTextTypeSelection(DynamicEntity selection, String targetDomainId, DynamicEntity freeText) throws DataException {
        String content = freeText.getString("content");

        Criterion c = new Criterion("FreeText");
        c.addRestriction(Restriction.eq("domainId", targetDomainId));
        c.addRestriction(Restriction.eq("content", content));
        DynamicEntity targetFreeText = DynamicEntityModel.findUniqueBy(c, false);

        if (targetFreeText == null) {
            LOGGER.debug("Create new FreeText entity " + "[content: " + content + "]");
            // Copy the free text into the target domain.
            targetFreeText = freeText.copy();
            targetFreeText.setDomainId(targetDomainId);
            targetFreeText.setHubDomainId(targetDomainId);
            DynamicEntityModel.saveEntity(targetFreeText);
        }

        selection.put("ref", targetFreeText);
    }

    /**
     * Finds the target record by the ref's refNo. External delivery uses the recipient lookup;
     * cross-domain delivery uses the lookup where domain and hub are both the target. External
     * delivery of a type marked for external use reaches neither lookup and counts as not found,
     * but synchronizeSelectionField already returns before that case.
     */
    private static void synchronizeEntityTypeSelection(DynamicEntity selection, String targetDomainId, Integer deliveryType, DynamicEntity refEntity)
            throws DataException {
        if (refEntity.getReference() == null) {
            LOGGER.debug("synchronize entity type selection fail: null refNo in refEntity");
            markAsUnusedEntity(selection);
            return;
        }

        DynamicEntity targetEntity = null;

        String refEntityName = refEntity.getEntityName();
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(refEntityName, refEntity.getEntityVersion());

        if(isExternalDomainDelivery(selection, deliveryType) && !entityDef.isForExternal()){
            targetEntity = getLatestRecipientDocByRefNo(refEntityName, targetDomainId, refEntity.getReference(), Boolean.TRUE);
        }else if(!isExternalDomainDelivery(selection, deliveryType)){
            targetEntity = getLatestCrossDomainEntityByRefNo(refEntityName, targetDomainId, refEntity.getReference(), Boolean.TRUE);
        }

        if (targetEntity == null) {
            LOGGER.debug("synchronize entity type selection fail: cannot find target entity");
            markAsUnusedEntity(selection);
            return;
        }

        selection.put("ref", targetEntity);
    }

    /**
     * True when the delivery type is 0 or the entity's domain differs from its hub domain.
     * Example: delivery type 1 with domainId A and hubDomainId B gives true; delivery type 1 with
     * both equal gives false.
     */
    private static boolean isExternalDomainDelivery(DynamicEntity entity, Integer deliveryType){
        return ((deliveryType != null && deliveryType == SynchronizationModel.TYPE_EXTERNAL_DOMAIN_DELIVERY) ? true : false)
                || !StringUtils.equals(entity.getDomainId(), entity.getHubDomainId());
    }
}
