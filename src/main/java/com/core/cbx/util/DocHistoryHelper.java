/*
 * Builds change-history records for a document and its nested child items, and sends history
 * entities onward as command messages. buildDocHistory walks the entity tree depth-first through
 * buildDocHistoryRec, but only when the top-level definition names a history entity.
 * buildDocHistoryRec keeps a shared stack of collection field ids, which doBuildDocHistory joins
 * into a dotted section path for each child record. doBuildDocHistory adds one record for a
 * deleted entity, one for a new entity, and one for each changed non-collection field.
 * saveUnifyHistory and saveVersionHistory serialize an entity, Base64-encode it as the single
 * command payload, and send or process that command.
 */
package com.core.cbx.util;

import com.core.cbx.command.entity.Command;
import com.core.cbx.command.handler.DocVersionAndHistoryHandler;
import com.core.cbx.command.producer.CommandProducer;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.data.serializer.entity.SerializedEntity;
import com.core.cbx.data.version.DocVersionHelper;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * Helper class to build process document history.
 *
 */
public final class DocHistoryHelper {

    /**
     * Operation values written to the operation attribute; deletion, creation and field-update
     * records each carry one of these three.
     */
    public static final String ACT_UPDATED = "action.updated";
    public static final String ACT_CREATED = "action.created";
    public static final String ACT_DELETED = "action.deleted";
    private static final CNTLogger LOGGER = LogFactory.getLogger(DocHistoryHelper.class);
    // TODO remove hardcode
    private static final String ATT_PARENT_ID = "parentId";
    /**
     * Attribute names read from the document (version, createUser, updateUser) or written onto
     * each history record.
     */
    private static final String ATT_VERSION = "version";
    private static final String ATT_DOC_VERSION = "docVersion";
    private static final String ATT_DOC_REVISION = "docRevision";
    private static final String ATT_FIELD_ID = "fieldId";
    private static final String ATT_VALUE_BEFORE = "valueBefore";
    private static final String ATT_VALUE_AFTER = "valueAfter";
    private static final String ATT_OPERATION = "operation";
    private static final String ATT_ITEM_ID = "itemId";
    private static final String ATT_SECTION_ID = "sectionId";
    private static final String ATT_CREATE_DATE = "createDate";
    private static final String ATT_CREATE_USER = "createUser";
    private static final String ATT_UPDATE_USER = "updateUser";

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private DocHistoryHelper() {
    }

    /**
     * Returns an empty list, never null, when the top-level definition has no history entity name;
     * otherwise returns the list filled by the recursive walk, which starts with the document as
     * both the current and the main entity. The connection argument is not read here.
     */
    public static List<DynamicEntity> buildDocHistory(Connection conn,
                                                      DynamicEntity entity) throws DataException {
        EntityDefinition topEntityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(),
                entity.getEntityVersion());
        String docHistoryEntityName = topEntityDef.getHistoryEntityName();
        List<DynamicEntity> docHistories = new ArrayList<>();
        // Starts empty, so records for the document itself get no section path.
        List<String> sectionIds = new ArrayList<>();
        if (StringUtils.isNotEmpty(docHistoryEntityName)) {
            buildDocHistoryRec(entity, entity, topEntityDef, sectionIds, docHistories);
        }
        return docHistories;
    }

    /**
     * Adds the entity's own records before descending, so a parent's records come before those of
     * its items. Every value that is a Collection must be a List of DynamicEntity, because it is
     * cast and iterated as one.
     */
    private static void buildDocHistoryRec(DynamicEntity entity, DynamicEntity mainEntity,
                                           EntityDefinition topEntityDef, List<String> sectionIds, List<DynamicEntity> docHistories) throws DataException {

        doBuildDocHistory(entity, mainEntity, topEntityDef, sectionIds,
                docHistories);
        for (String fieldId : entity.keySet()) {
            Object fieldObj = entity.get(fieldId);
            if (fieldObj instanceof Collection<?>) {
                List<DynamicEntity> childList = (List<DynamicEntity>) fieldObj;
                if (childList.size() > 0) {
                    // Pushes the section only for a non-empty list, matching the guarded removal
                    // below so the stack stays balanced. For example, a detail inside an "items"
                    // entry whose field is "details" gets the section "items.details".
                    sectionIds.add(fieldId);
                }
                for (DynamicEntity childEntity : childList) {
                    buildDocHistoryRec(childEntity, mainEntity, topEntityDef,
                            sectionIds, docHistories);

                }
                // leave this section so sibling sections get their own path
                if (childList.size() > 0) {
                    // Removing the last element is correct because each nested call leaves the
                    // list at the size it had on entry.
                    sectionIds.remove(sectionIds.size() - 1);
                }
            }
        }

    }

    /**
     * Appends this entity's records to docHistories. The definition is looked up under the main
     * document's entity version rather than the child's own.
     */
    private static void doBuildDocHistory(DynamicEntity entity,
                                          DynamicEntity mainEntity, EntityDefinition topEntityDef,
                                          List<String> sectionIds, List<DynamicEntity> docHistories) throws DataException {

        Map<String, Object> oValueMap = entity.getOriginalValueMap();
        Map<String, Object> mValueMap = entity.getModifiedValueMap();
        String docHistoryEntityName = topEntityDef.getHistoryEntityName();
        List<String> collectionNames = null;
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(),
                mainEntity.getEntityVersion());
        // Child collection fields are skipped in the modified-field case because the recursion in
        // buildDocHistoryRec already covers them.
        collectionNames = EntityDefModel.getChildrenNames(entityDef);

        // CASE 0: Entity has been deleted
        if (entity.isDeletedEntity()) {

            // Every record starts at revision 0 with the document's entity version. parentId is
            // always the document id, while docRevision is the revision of the entity that
            // changed.
            DynamicEntity docHistoryEntity = new DynamicEntityImp(
                    docHistoryEntityName, 0);
            docHistoryEntity.setRevision(0L);
            docHistoryEntity.setEntityVersion(mainEntity.getEntityVersion());
            docHistoryEntity.putValue(ATT_PARENT_ID, mainEntity.getId());
            docHistoryEntity.putValue(ATT_DOC_VERSION, mainEntity.get(ATT_VERSION));
            docHistoryEntity.putValue(ATT_DOC_REVISION, entity.getRevision());
            docHistoryEntity.putValue(ATT_OPERATION, ACT_DELETED);
            // The deleting user is taken from the document's updateUser.
            docHistoryEntity.putValue(ATT_CREATE_USER, mainEntity.get(ATT_UPDATE_USER));
            docHistoryEntity.putValue(ATT_CREATE_DATE, DateTime.now());
            // itemId and sectionId are set only for child entities, so records for the document
            // itself leave both unset.
            if (!entity.equals(mainEntity)) {
                docHistoryEntity.putValue(ATT_ITEM_ID, entity.getId());
                docHistoryEntity.putValue(ATT_SECTION_ID,
                        StringUtils.join(sectionIds, "."));
            }
            docHistories.add(docHistoryEntity);
        }
        // CASE 1: Entity has been added
        if (entity.isNewEntity()) {
            DynamicEntity docHistoryEntity = new DynamicEntityImp(
                    docHistoryEntityName, 0);
            docHistoryEntity.setRevision(0L);
            docHistoryEntity.setEntityVersion(mainEntity.getEntityVersion());
            docHistoryEntity.putValue(ATT_PARENT_ID, mainEntity.getId());
            docHistoryEntity.putValue(ATT_DOC_VERSION, mainEntity.get(ATT_VERSION));
            docHistoryEntity.putValue(ATT_DOC_REVISION, entity.getRevision());
            docHistoryEntity.putValue(ATT_CREATE_DATE, DateTime.now());
            if (!entity.equals(mainEntity)) {
                docHistoryEntity.putValue(ATT_ITEM_ID, entity.getId());
                docHistoryEntity.putValue(ATT_SECTION_ID,
                        StringUtils.join(sectionIds, "."));
            }
            docHistoryEntity.putValue(ATT_OPERATION, ACT_CREATED);
            // The creator comes from the document's createUser, not its updateUser.
            docHistoryEntity.putValue(ATT_CREATE_USER, mainEntity.get(ATT_CREATE_USER));
            docHistories.add(docHistoryEntity);
        }
        // CASE 2: Entity has been modified
        if (!entity.isDeletedEntity() && mValueMap.keySet().size() > 0) {
            for (String fieldId : mValueMap.keySet()) {
                if (!collectionNames.contains(fieldId)) {
                    DynamicEntity docHistoryEntity = new DynamicEntityImp(
                            docHistoryEntityName, 0);
                    // oValue is null when the field has no entry in the original value map.
                    Object oValue = oValueMap.get(fieldId);
                    Object mValue = mValueMap.get(fieldId);
                    docHistoryEntity.setRevision(0L);
                    docHistoryEntity.setEntityVersion(mainEntity.getEntityVersion());
                    docHistoryEntity.putValue(ATT_PARENT_ID, mainEntity.getId());
                    docHistoryEntity.putValue(ATT_DOC_VERSION, mainEntity.get(ATT_VERSION));
                    docHistoryEntity.putValue(ATT_DOC_REVISION, entity.getRevision());
                    docHistoryEntity.putValue(ATT_FIELD_ID, fieldId);
                    docHistoryEntity.putValue(ATT_VALUE_BEFORE, oValue);
                    docHistoryEntity.putValue(ATT_VALUE_AFTER, mValue);
                    docHistoryEntity.putValue(ATT_CREATE_DATE, DateTime.now());
                    if (!entity.equals(mainEntity)) {
                        docHistoryEntity.putValue(ATT_ITEM_ID, entity.getId());
                        docHistoryEntity.putValue(ATT_SECTION_ID,
                                StringUtils.join(sectionIds, "."));
                    }
                    // A new entity's field records are marked created and attributed to
                    // createUser. A modified entity's records are marked updated and attributed to
                    // updateUser. If neither flag is set, the record is still added, but without
                    // an operation or user.
                    if (entity.isNewEntity()) {
                        docHistoryEntity.putValue(ATT_OPERATION, ACT_CREATED);
                        docHistoryEntity.putValue(ATT_CREATE_USER, mainEntity.get(ATT_CREATE_USER));
                    } else if (entity.isModifiedEntity()) {
                        docHistoryEntity.putValue(ATT_OPERATION, ACT_UPDATED);
                        docHistoryEntity.putValue(ATT_CREATE_USER, mainEntity.get(ATT_UPDATE_USER));
                    }
                    docHistories.add(docHistoryEntity);
                }
            }
        }
    }

    /**
     * Builds the entity but does not save it. Document identifiers come from doc, and change
     * details come from docHistory. The history's "type" becomes changeType; every other key is
     * copied under its own name.
     */
    public static DynamicEntity buildUnifyHistory(DynamicEntity docHistory, DynamicEntity doc) throws DataException {
        DynamicEntity unifyHistory = DynamicEntityModel.createDynamicEntity("UnifyHistory");

        unifyHistory.put("domainId", doc.get("domainId"));
        unifyHistory.put("hubDomainId", doc.get("hubDomainId"));
        // The module code is resolved from the document's entity name through the definition
        // manager.
        unifyHistory.put("moduleId", EntityDefManager.getModuleCodeByEntityName(doc.getEntityName()));
        unifyHistory.put("formId", doc.get("formId"));
        unifyHistory.put("docEntityName", doc.getEntityName());
        unifyHistory.put("docEntityVersion", doc.getEntityVersion());
        unifyHistory.put("docId", doc.getId());
        unifyHistory.put("docRefNo", doc.getReference());
        unifyHistory.put("docRevision", doc.get("revision"));
        unifyHistory.put("docVersion", doc.get("version"));

        unifyHistory.put("itemId", docHistory.get("itemId"));
        unifyHistory.put("itemRevision", docHistory.get("itemRevision"));
        unifyHistory.put("itemEntityName", docHistory.get("itemEntityName"));
        unifyHistory.put("changeType", docHistory.get("type"));
        unifyHistory.put("fieldId", docHistory.get("fieldId"));
        unifyHistory.put("path", docHistory.get("path"));
        unifyHistory.put("refValue", docHistory.get("refValue"));
        unifyHistory.put("operation", docHistory.get("operation"));
        unifyHistory.put("valueBefore", docHistory.get("valueBefore"));
        unifyHistory.put("valueAfter", docHistory.get("valueAfter"));

        unifyHistory.put("createUser", docHistory.get("createUser"));
        unifyHistory.put("createUserName", docHistory.get("createUserName"));
        unifyHistory.put("createdOn", docHistory.get("createdOn"));
        return unifyHistory;

    }

    /**
     * Wraps the serialized entity in a SerializedEntity with a fresh UUID, then builds a command
     * that points at it. Send failures are only logged as warnings and are not rethrown, so the
     * caller carries on.
     */
    public static void saveUnifyHistory(DynamicEntity entity) {
        SerializedEntity serializedEntity = new SerializedEntity();
        serializedEntity.setId(UUIDGenerator.getUUID());
        serializedEntity.setTargetEntity(entity.getEntityName());
        serializedEntity.setTargetId(entity.getId());
        serializedEntity.setTargetRevision(entity.getRevision());
        serializedEntity.setSerializedContent(SerializationManager.serialize(entity));
        serializedEntity.setDomainId(AuthenticationUtil.getUserCurrentDomainId());
        serializedEntity.setFullEntity(entity.isFullEntity());

        Command command = new Command();
        command.setId(UUIDGenerator.getUUID());
        command.setCommandType("UnifyHistory");
        command.setDomainId(AuthenticationUtil.getUserCurrentDomainId());
        command.setLoginId(AuthenticationUtil.getUser().getUsername());
        // reference holds the wrapper's generated id, and reference1 holds the entity's own id.
        command.setReference(serializedEntity.getId());
        command.setReference1(serializedEntity.getTargetId());
        List<String> payloads = new ArrayList<>();
        payloads.add(Base64.encodeBase64String(serializedEntity.getSerializedContent()));
        command.setPayloads(payloads);
        try {
            CommandProducer.getInstance().send(command);
        } catch (Exception e) {
            LOGGER.warn("WARN", "Fail to save UnifyHistory: \n" + entity, e);
        }
    }

    /**
     * Does nothing for a null entity or for an entity type without version tracking. In async mode
     * the command is passed to DocVersionHelper; otherwise a new handler processes it at once on
     * the calling thread with an empty map.
     */
    public static void saveVersionHistory(DynamicEntity entity, boolean asyncBuildVersionHistory) throws DataException {
        if (entity == null) {
            return;
        }
        String entityName = entity.getEntityName();
        if (!DynamicEntityModel.isVersionTrackingEnabled(entityName)) {
            LOGGER.warn("sendVersionHistoryCommand()", "current entity: [" + entityName + "] not need to track version");
            return;
        }

        Command command = new Command();
        command.setId(UUIDGenerator.getUUID());
        command.setCommandType("VersionAndHistory");
        command.setDomainId(AuthenticationUtil.getUserCurrentDomainId());
        command.setLoginId(AuthenticationUtil.getUser().getUsername());
        command.setReference(entity.getId());
        command.setReference1("History");

        List<String> payloads = new ArrayList<>();
        // The payload is the serialized entity itself, not a SerializedEntity wrapper as in
        // saveUnifyHistory.
        payloads.add(Base64.encodeBase64String(SerializationManager.serialize(entity)));
        command.setPayloads(payloads);

        if (asyncBuildVersionHistory) {
            DocVersionHelper.sendVersionHistoryCommand(command);
        } else {
            (new DocVersionAndHistoryHandler()).processMessage(command, new HashMap<>());
        }
    }
}
