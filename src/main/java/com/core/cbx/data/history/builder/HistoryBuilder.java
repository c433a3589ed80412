/*
 * Builds change-history records for a document by comparing a new entity tree against an older
 * one, then prepares each record for display. getHistory seeds the shared context map with the
 * main entity, its latest definition, the form id and one timestamp, calls the subclass's
 * buildHistory, and then runs populate over the result. Subclasses drive buildHistoryRec, which
 * walks fields and child collections recursively and emits add, delete and change records through
 * constructHistory and constructSelectionHistory. The context map carries state between all these
 * steps, so its keys must be in place before the recursion starts.
 */
package com.core.cbx.data.history.builder;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.history.HistoryUtil;
import com.core.cbx.data.history.RendererParser;
import com.core.cbx.data.history.renderer.Renderer;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

public abstract class HistoryBuilder {

    /**
     * Prefix for renderer class names that contain no dot; for example "DetailRenderer" resolves
     * to com.core.cbx.data.history.renderer.DetailRenderer.
     */
    public static final String RENDERER_DEFAULT_PKG = "com.core.cbx.data.history.renderer";

    /**
     * Context key for the history definition item of the record being populated; populate replaces
     * it for every record, and populatePath and populateDetail read it.
     */
    public static final String ATTR_HISTORY_DEF_ITEM = "historyDefItem";

    public static final String FIELD_FORM_ID = "formId";

    public static final String FIELD_FIELD_ID = "fieldId";

    public static final String FIELD_PARENT_ID = "parentId";

    public static final String FIELD_DOMAIN_ID = "domainId";

    public static final String FIELD_DOC_VERSION = "docVersion";

    public static final String FIELD_DOC_REVISION = "docRevision";

    public static final String FIELD_ITEM_ID = "itemId";

    public static final String FIELD_ITEM_REVISION = "itemRevision";

    public static final String FIELD_ITEM_ENTITY_NAME = "itemEntityName";

    /**
     * Holds add, delete or change while records are built; populateOperation later replaces it
     * with a braced label key.
     */
    public static final String FIELD_ITEM_OPERATION = "operation";

    public static final String FIELD_TYPE = "type";

    public static final String FIELD_REF_VALUE = "refValue";

    public static final String FIELD_VALUE_BEFORE = "valueBefore";

    public static final String FIELD_VALUE_AFTER = "valueAfter";

    public static final String FIELD_CREATE_USER = "createUser";

    public static final String FIELD_CREATE_USER_NAME = "createUserName";

    public static final String FIELD_UPDATE_USER = "updateUser";

    public static final String FIELD_UPDATE_USER_NAME = "updateUserName";

    public static final String FIELD_CREATED_ON = "createdOn";

    public static final String FIELD_TRACKING_LEVEL = "trackingLevel";

    public static final String OPERATION_TYPE_ADD = "add";

    public static final String OPERATION_TYPE_DELETE = "delete";

    public static final String OPERATION_TYPE_CHANGE = "change";

    /**
     * Context key for the single timestamp set in getHistory, so every record from one call gets
     * the same createdOn.
     */
    public static final String ATTR_HISTORY_CREATED_ON = "historyCreatedOn";

    /**
     * Record attributes with the unrendered old and new values of a change record; for selection
     * fields they hold entity collections.
     */
    public static final String ATTR_RAW_VALUE_BEFORE = "rawValueBefore";

    public static final String ATTR_RAW_VALUE_AFTER = "rawValueAfter";

    public static final String ATTR_FIELD_ID = "fieldId";

    public static final String ATTR_FIELD_TYPE = "fieldType";

    /**
     * Record attribute pointing to the entity the record describes; populatePath falls back to
     * that entity's field definition for the path.
     */
    public static final String ATTR_CURRENT_ENTITY = "currentEntity";

    public static final String ATTR_PARENT_ENTITY = "parentEntity";

    public static final String ATTR_MAIN_ENTITY_OBJECT = "mainEntity";

    public static final String ATTR_MAIN_ENTITY_DEFINITION = "mainEntityDef";

    /**
     * Entity attribute copied into itemId for field change records, whereas add, delete and
     * selection records use getId instead.
     */
    public static final String ATTR_ORIGIN_ID = "originId";

    private final CNTLogger logger = LogFactory.getLogger(HistoryBuilder.class);

    /**
     * Returns the unrendered records for the entity; getHistory calls it once the context keys are
     * set, and any DataException it throws is logged there rather than propagated.
     */
    protected abstract Collection<DynamicEntity> buildHistory(DynamicEntity entity, Map<String, Object> context)
            throws DataException;

    /**
     * Builds the history records of the entity and renders their path, operation and detail.
     */
    public Collection<DynamicEntity> getHistory(DynamicEntity entity, Map<String, Object> context) {
        Collection<DynamicEntity> historys = new ArrayList<DynamicEntity>();
        // Exceptions are logged and swallowed: an error in buildHistory returns the empty list,
        // while an error in populate returns the built records with only the earlier ones
        // populated.
        try {
            // These puts change the caller's map and replace any values it already held under
            // these keys.
            context.put(ATTR_MAIN_ENTITY_OBJECT, entity);
            EntityDefinition mainEntityDef = EntityDefManager.getLatestEntityDefinition(entity.getEntityName());
            context.put(ATTR_MAIN_ENTITY_DEFINITION, mainEntityDef);
            context.put(FIELD_FORM_ID, entity.get(FIELD_FORM_ID));
            context.put(FIELD_ITEM_OPERATION, "");
            context.put(ATTR_HISTORY_CREATED_ON, DateTime.now());
            historys = this.buildHistory(entity, context);
            this.populate(historys, context);
        } catch (DataException e) {
            logger.error(e.getId(), e.getMessage());
        } catch (ClassNotFoundException e) {
            logger.error("ERROR", e.getMessage());
        } catch (InstantiationException e) {
            logger.error("ERROR", e.getMessage());
        } catch (IllegalAccessException e) {
            logger.error("ERROR", e.getMessage());
        }
        return historys;
    }

    /**
     * Compares toEntity (new) with fromEntity (old) and appends records to docHistories. It first
     * adds change records for the entity's own fields. Then, for each collection field in the main
     * entity's module, it recurses into children present on both sides, adds records for new
     * children and deletes for removed ones. Selection fields go to constructSelectionHistory.
     * toMainEntity supplies the parent id, version and user stamped on every record.
     */
    protected void buildHistoryRec(DynamicEntity toEntity, DynamicEntity toMainEntity, DynamicEntity fromEntity,
            DynamicEntity fromMainEntity, Map<String, Object> context, List<DynamicEntity> docHistories, long historyType)
            throws DataException {

        // get corresponding history definition per entity and skip if not available
        DynamicEntity htyDef = HistoryUtil.getHistoryDef(toEntity, context);
        // A missing history definition also ends the walk here, so no records are built for any
        // children below this entity.
        if (htyDef == null) {
            return;
        }

        constructHistory(docHistories, htyDef, OPERATION_TYPE_CHANGE, "", toMainEntity, toEntity, fromEntity, context,
                historyType);

        // retrieve entity definition from dynamic entity
        EntityDefinition ed = EntityDefManager.getEntityDefinition(toEntity.getEntityName(), toEntity.getEntityVersion());
        // Set by getHistory; needed here for the module check and again in constructHistory.
        EntityDefinition mainEntityDef = (EntityDefinition) context.get(ATTR_MAIN_ENTITY_DEFINITION);
        List<FieldDefinition> fds = ed.getFieldDefinitions();

        for (FieldDefinition fd : fds) {

            String fieldType = fd.getFieldType();
            String fieldId = fd.getFieldId();
            String lookupEntity = fd.getEntityLookup();

            // for children, check whether there is child added or deleted.
            if (EntityDefModel.isCollectionFieldType(fieldType)) {

                EntityDefinition lookupEntityDef = EntityDefManager.getLatestEntityDefinition(lookupEntity);
                // Children whose lookup entity belongs to another module are skipped; a lookup
                // entity with no definition is still compared.
                if (lookupEntityDef != null
                        && !StringUtils.equals(lookupEntityDef.getModule(), mainEntityDef.getModule())) {
                    continue;
                }
                // Overwritten for each collection or selection field; constructSelectionHistory
                // reads the field id from here.
                context.put(FIELD_FIELD_ID, fd.getFieldId());
                Collection<DynamicEntity> toChildren = toEntity.getEntityCollection(fd.getFieldId());
                Collection<DynamicEntity> fromChildren = fromEntity.getEntityCollection(fd.getFieldId());
                // Null collections become empty lists, so the set operations below still work and
                // every child of the other side counts as added or deleted.
                if (fromChildren == null) {
                    fromChildren = new ArrayList<DynamicEntity>();
                }
                if (toChildren == null) {
                    toChildren = new ArrayList<DynamicEntity>();
                }
                // Both sides get their seq numbers as ids before the set operations, which compare
                // children with equals; the matching loop below looks children up by the same
                // numbers.
                HistoryUtil.assignInternalSeqNoAsId(toChildren);
                HistoryUtil.assignInternalSeqNoAsId(fromChildren);

                // Example with seq numbers: to {1,2,3} and from {2,3,4} give union {1,2,3,4},
                // intersection {2,3}, new {1} and deleted {4}.
                Collection<DynamicEntity> unionChildren = CollectionUtils.union(toChildren, fromChildren);
                Collection<DynamicEntity> intersectChildren = CollectionUtils.intersection(toChildren, fromChildren);
                Collection<DynamicEntity> newChildren = CollectionUtils.subtract(unionChildren, fromChildren);
                Collection<DynamicEntity> delChildren = CollectionUtils.subtract(unionChildren, toChildren);

                for (DynamicEntity intersectChild : intersectChildren) {

                    // An intersection element may come from either side, so the instance on each
                    // side is looked up by its seq number before recursing.
                    Long intersectSeqNo = intersectChild.getLong("internalSeqNo");
                    // find matching entity
                    DynamicEntity matchFromChild = HistoryUtil.getMatchInternalSeqNoEntity(intersectSeqNo, fromChildren);
                    DynamicEntity matchToChild = HistoryUtil.getMatchInternalSeqNoEntity(intersectSeqNo, toChildren);
                    // build history for child as well
                    this.buildHistoryRec(matchToChild, toMainEntity, matchFromChild, fromMainEntity, context,
                            docHistories, historyType);
                }

                // for each new children, generate 'add';
                for (DynamicEntity newChild : newChildren) {
                    // Uses the parent's history definition with the collection field id, so the
                    // tracking level comes from the parent's item for that field; the child is
                    // passed as both the to and the from entity.
                    this.constructHistory(docHistories, htyDef, OPERATION_TYPE_ADD, fieldId, toMainEntity, newChild,
                            newChild, context, historyType);
                }

                // for each deleted children, generate 'delete'
                for (DynamicEntity delChild : delChildren) {
                    // Deleted children come from the old side, so the record's itemId and
                    // itemRevision hold the old child's values.
                    this.constructHistory(docHistories, htyDef, OPERATION_TYPE_DELETE, fieldId, toMainEntity, delChild,
                            delChild, context, historyType);
                }
            } else if (EntityDefModel.isSelectionFieldType(fieldType)) {
                // for selection field, check whether the selection changed
                context.put(FIELD_FIELD_ID, fd.getFieldId());
                this.constructSelectionHistory(toMainEntity, toEntity, fromEntity, context, historyType, htyDef,
                        docHistories);
            }
        }
    }

    /**
     * For each record, finds the history definition stored in the context under "HistoryDef_" plus
     * the record's entity name, then its item for the record's field id, and renders path,
     * operation and detail. populatePath must run before populateOperation, because it checks the
     * raw add or delete value that populateOperation rewrites into a label key. The first failure
     * stops the loop and leaves later records unpopulated.
     */
    private void populate(Collection<DynamicEntity> docHistorys, Map<String, Object> context)
            throws DataException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        for (DynamicEntity history : docHistorys) {

            String entityName = (String) history.get(FIELD_ITEM_ENTITY_NAME);
            String fieldId = (String) history.get(FIELD_FIELD_ID);
            DynamicEntity htyDef = (DynamicEntity) context.get("HistoryDef_" + entityName);
            DynamicEntity htyDefItem = HistoryUtil.getHistoryDefItem(htyDef, fieldId);
            context.put(ATTR_HISTORY_DEF_ITEM, htyDefItem);
            this.populatePath(history, context);
            this.populateOperation(history, context);
            this.populateDetail(history, context);
        }
    }

    /**
     * With a definition item, a renderer class (PathRenderer by default) builds the path. Without
     * one, only add and delete records get a path. It comes from the form's field path entity,
     * retried with a header prefix for status fields. Failing that, it comes from the current
     * entity's field definition, and otherwise it is empty.
     */
    private void populatePath(DynamicEntity docHistory, Map<String, Object> context)
            throws DataException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        String keyFieldValue = docHistory.getString(FIELD_REF_VALUE);
        DynamicEntity htyDefItem = (DynamicEntity) context.get(ATTR_HISTORY_DEF_ITEM);
        String formId = (String) context.get(FIELD_FORM_ID);
        DynamicEntity curEntity = docHistory.getEntity(ATTR_CURRENT_ENTITY);
        String pathRender = "";
        String params = "";
        if (htyDefItem != null) {
            pathRender = htyDefItem.getString("pathRendererClass") == null ? "PathRenderer"
                    : htyDefItem.getString("pathRendererClass");
            params = htyDefItem.getString("pathRendererParam");

            // A name with a dot is taken as fully qualified; ClassUtils.getClass throws
            // ClassNotFoundException for a name it cannot load.
            if (!StringUtils.contains(pathRender, ".")) {
                pathRender = RENDERER_DEFAULT_PKG + "." + pathRender;
            }
            // getting renderer class
            Class<Renderer> rendererClass = ClassUtils.getClass(pathRender);

            // instantiate renderer innstance
            Renderer renderer = rendererClass.newInstance();

            // parsing parameter as List
            if (params != null) {
                renderer.setParams(RendererParser.parseParam(params));
            }

            // rendering detail
            renderer.renderer(docHistory, context);
        } else {
            if (StringUtils.startsWithAny(docHistory.getString(FIELD_ITEM_OPERATION),
                    new String[] { OPERATION_TYPE_ADD, OPERATION_TYPE_DELETE })) {
                String path = "";
                String fieldId = docHistory.getString(FIELD_FIELD_ID);
                DynamicEntity fieldPathEntity = HistoryUtil.findFieldPathEntity(formId,
                        docHistory.getString(FIELD_ITEM_ENTITY_NAME), fieldId);
                // Example: fieldId "status" is retried as "headerstatus" and "docStatus" as
                // "headerdocStatus"; the retry applies to any id starting with either word.
                if (fieldPathEntity == null
                        && StringUtils.startsWithAny(fieldId, new String[] { "status", "docStatus" })) {
                    fieldId = "header" + fieldId;
                    fieldPathEntity = HistoryUtil.findFieldPathEntity(formId,
                            docHistory.getString(FIELD_ITEM_ENTITY_NAME), fieldId);
                    if (fieldPathEntity != null) {
                        // The record keeps the prefixed id only when that lookup succeeds.
                        docHistory.put(FIELD_FIELD_ID, fieldId);
                    }
                }
                if (fieldPathEntity != null) {
                    String labelKey = fieldPathEntity.getString("labelKey");
                    path = HistoryUtil.convertLabelToPath(labelKey);
                    // Appends the reference value of the added or deleted child to the label path
                    // when there is one.
                    if (StringUtils.isNotEmpty(keyFieldValue)) {
                        path = HistoryUtil.appendKeyFieldForAddOrDelete(path, keyFieldValue);
                    }
                } else if (curEntity != null) {
                    FieldDefinition fieldDefinition = EntityDefManager.getFieldDefinition(curEntity.getEntityName(),
                            curEntity.getEntityVersion(), fieldId);
                    if (fieldDefinition != null) {
                        path = fieldDefinition.getFieldPath();
                    }
                }
                docHistory.put("path", path);
            }
        }
    }

    /**
     * Turns, for example, "change" into the braced form of "lbl.changeHistory.operation.change"; a
     * record without an operation is left as it is.
     */
    private void populateOperation(DynamicEntity docHistory, Map<String, Object> context) {
        String operation = docHistory.getString(FIELD_ITEM_OPERATION);
        if (operation != null) {
            docHistory.put(FIELD_ITEM_OPERATION, HistoryUtil.appendBraces("lbl.changeHistory.operation." + operation));
        }
    }

    private void populateDetail(DynamicEntity docHistory, Map<String, Object> context)
            throws DataException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        DynamicEntity htyDefItem = (DynamicEntity) context.get(ATTR_HISTORY_DEF_ITEM);
        // Only records with a definition item get a detail; all other records are left without
        // one.
        if (htyDefItem != null) {
            // Falls back to DetailRenderer, resolved the same way as the path renderer.
            String detailRender = htyDefItem.get("detailRendererClass") == null ? "DetailRenderer"
                    : (String) htyDefItem.get("detailRendererClass");
            if (!StringUtils.contains(detailRender, ".")) {
                detailRender = RENDERER_DEFAULT_PKG + "." + detailRender;
            }
            // getting renderer class
            Class<Renderer> rendererClass = ClassUtils.getClass(detailRender);
            // instantiate renderer instance
            Renderer renderer = rendererClass.newInstance();

            // parsing parameter as List
            String params = htyDefItem.getString("detailRendererParam");
            // setParams is called only when a parameter string is configured, since parseParam
            // needs a non-null input.
            if (params != null) {
                renderer.setParams(RendererParser.parseParam(params));
            }

            // rendering detail
            renderer.renderer(docHistory, context);
        }
    }

    /**
     * For add or delete, builds at most one record for the child, gated by the tracking level of
     * the definition item for the collection field. For change, builds one record per field of
     * toEntity that is tracked, not skipped below, and differs between fromEntity and toEntity.
     * Any other operation type builds nothing. Operation types are compared ignoring case but
     * stored as passed.
     */
    protected void constructHistory(Collection<DynamicEntity> docHistories, DynamicEntity htyDef, String operationType,
            String collectionFieldId, DynamicEntity mainEntity, DynamicEntity toEntity, DynamicEntity fromEntity,
            Map<String, Object> context, Long historyType) throws DataException {

        DynamicEntity history;
        EntityDefinition ed = (EntityDefinition) context.get(ATTR_MAIN_ENTITY_DEFINITION);
        // get history entity name based on the main entity.
        String htyEntityName = ed.getHistoryEntityName();
        String module = ed.getModule();

        if (StringUtils.equalsIgnoreCase(operationType, OPERATION_TYPE_ADD)
                || StringUtils.equalsIgnoreCase(operationType, OPERATION_TYPE_DELETE)) {

            DynamicEntity htyDefItem = HistoryUtil.getHistoryDefItem(htyDef, collectionFieldId);
            logger.debug("++++++++++++++++++++++ add/delete htyDefItem: " + htyDefItem);
            // The tracking level must be present and positive: null or 0 skips the record, while 2
            // builds a record carrying level 2.
            if (htyDefItem == null || htyDefItem.getLong(FIELD_TRACKING_LEVEL) == null
                    || htyDefItem.getLong(FIELD_TRACKING_LEVEL).intValue() <= 0) {
                return;
            }

            history = DynamicEntityModel.createDynamicEntity(htyEntityName);

            history.setEntityVersion(1);
            history.setRevision(1L);
            history.put(FIELD_PARENT_ID, mainEntity.getId());
            history.put(FIELD_DOMAIN_ID, mainEntity.getString(FIELD_DOMAIN_ID));
            history.put(FIELD_DOC_VERSION, mainEntity.getVersion());
            history.put(FIELD_DOC_REVISION, mainEntity.getRevision());
            history.put(FIELD_ITEM_ID, toEntity.getId());
            history.put(FIELD_ITEM_REVISION, toEntity.getRevision());
            history.put(FIELD_ITEM_ENTITY_NAME, toEntity.getEntityName());
            history.put(FIELD_ITEM_OPERATION, operationType);
            history.put(FIELD_TYPE, historyType);
            history.put(FIELD_FIELD_ID, collectionFieldId);
            history.put(FIELD_REF_VALUE, HistoryUtil.constructReferenceValue(toEntity));
            history.put(FIELD_CREATE_USER, mainEntity.getString(FIELD_UPDATE_USER));
            history.put(FIELD_CREATE_USER_NAME, mainEntity.getString(FIELD_UPDATE_USER_NAME));
            history.put(FIELD_CREATED_ON, context.get(ATTR_HISTORY_CREATED_ON));
            history.put(ATTR_CURRENT_ENTITY, toEntity);
            history.put(FIELD_TRACKING_LEVEL, htyDefItem.getLong(FIELD_TRACKING_LEVEL));
            docHistories.add(history);

        } else if (StringUtils.equalsIgnoreCase(operationType, OPERATION_TYPE_CHANGE)) {

            // get entity definition based on provided entity and its version
            EntityDefinition curEd = EntityDefManager.getEntityDefinition(toEntity.getEntityName(),
                    toEntity.getEntityVersion());
            List<FieldDefinition> fds = curEd.getFieldDefinitions();

            for (FieldDefinition fd : fds) {
                String fieldId = fd.getFieldId();

                // skip un-interested field
                if (EntityDefManager.isCollectionLookupField(module, toEntity.getEntityName(), fieldId)) {
                    continue;
                }

                if (StringUtils.startsWithAny(fieldId, new String[] { "id", "isLatest" })) {
                    continue;
                }

                // leave identity field update for main entity
                if ((toEntity != mainEntity) && StringUtils.startsWithAny(fieldId, new String[] { "revision" })) {
                    continue;
                }

                // skip children field
                if (EntityDefModel.isChildrenType(fd.getFieldType())) {
                    continue;
                }

                DynamicEntity htyDefItem = HistoryUtil.getHistoryDefItem(htyDef, fieldId);
                logger.debug("++++++++++++++++++++++ change htyDefItem: " + htyDefItem);
                if (htyDefItem == null || htyDefItem.getLong(FIELD_TRACKING_LEVEL) == null
                        || htyDefItem.getLong(FIELD_TRACKING_LEVEL).intValue() <= 0) {
                    continue;
                }

                Object originValue = fromEntity.get(fieldId);
                Object modValue = toEntity.get(fieldId);
                // if there is no change, then skip.
                if (!HistoryUtil.isValueChanged(originValue, modValue)) {
                    continue;
                }

                history = DynamicEntityModel.createDynamicEntity(htyEntityName);

                history.setEntityVersion(1);
                history.setRevision(1L);
                history.put(FIELD_PARENT_ID, mainEntity.getId());
                history.put(FIELD_DOMAIN_ID, mainEntity.getString(FIELD_DOMAIN_ID));
                history.put(FIELD_DOC_VERSION, mainEntity.getVersion());
                history.put(FIELD_DOC_REVISION, mainEntity.getRevision());
                history.put(FIELD_ITEM_ID, toEntity.getString(ATTR_ORIGIN_ID));
                history.put(FIELD_ITEM_REVISION, toEntity.getRevision());
                history.put(FIELD_ITEM_ENTITY_NAME, toEntity.getEntityName());

                history.put(FIELD_ITEM_OPERATION, operationType);
                history.put(FIELD_TYPE, historyType);
                history.put(FIELD_FIELD_ID, fieldId);

                // The main entity gets no reference value; child records carry one to identify the
                // child.
                if (!toEntity.equals(mainEntity)) {
                    history.put(FIELD_REF_VALUE, HistoryUtil.constructReferenceValue(toEntity));
                }
                history.put(ATTR_RAW_VALUE_BEFORE, originValue);
                history.put(ATTR_RAW_VALUE_AFTER, modValue);
                history.put(ATTR_CURRENT_ENTITY, toEntity);
                history.put(FIELD_CREATE_USER, mainEntity.getString(FIELD_UPDATE_USER));
                history.put(FIELD_CREATE_USER_NAME, mainEntity.getString(FIELD_UPDATE_USER_NAME));
                history.put(FIELD_CREATED_ON, context.get(ATTR_HISTORY_CREATED_ON));
                history.put(FIELD_TRACKING_LEVEL, htyDefItem.getLong(FIELD_TRACKING_LEVEL));
                docHistories.add(history);
            }
        }
    }

    /**
     * Builds one change record for a selection field when the selected entities differ and the
     * field's tracking level is positive. The field id comes from the context, where
     * buildHistoryRec puts it; if the key is absent, the id is empty.
     */
    protected void constructSelectionHistory(DynamicEntity mainEntity, DynamicEntity toEntity,
            DynamicEntity fromEntity, Map<String, Object> context, Long historyType, DynamicEntity htyDef,
            Collection<DynamicEntity> docHistories)
                    throws DataException {

        String fieldId = (String) (context.get(FIELD_FIELD_ID) != null ? context.get(FIELD_FIELD_ID) : "");
        if (!HistoryUtil.isSelectionFieldChanged(toEntity, fromEntity, fieldId)) {
            // no change, then skip
            return;
        }

        EntityDefinition ed = (EntityDefinition) context.get(ATTR_MAIN_ENTITY_DEFINITION);
        // get history entity name based on the main entity.
        String htyEntityName = ed.getHistoryEntityName();

        DynamicEntity history;

        DynamicEntity htyDefItem = HistoryUtil.getHistoryDefItem(htyDef, fieldId);

        logger.debug("++++++++++++++++++++++ constructSelectionHistory htyDefItem: " + htyDefItem);

        if (htyDefItem == null || htyDefItem.getLong(FIELD_TRACKING_LEVEL) == null
                || htyDefItem.getLong(FIELD_TRACKING_LEVEL).intValue() <= 0) {
            return;
        }

        history = DynamicEntityModel.createDynamicEntity(htyEntityName);

        history.setEntityVersion(1);
        history.setRevision(1L);
        history.put(FIELD_PARENT_ID, mainEntity.getId());
        history.put(FIELD_DOMAIN_ID, mainEntity.getString(FIELD_DOMAIN_ID));
        history.put(FIELD_DOC_VERSION, mainEntity.getVersion());
        history.put(FIELD_DOC_REVISION, mainEntity.getRevision());
        history.put(FIELD_ITEM_ID, toEntity.getId());
        history.put(FIELD_ITEM_REVISION, toEntity.getRevision());
        history.put(FIELD_ITEM_ENTITY_NAME, toEntity.getEntityName());

        history.put(FIELD_ITEM_OPERATION, OPERATION_TYPE_CHANGE);
        history.put(FIELD_TYPE, historyType);
        history.put(FIELD_FIELD_ID, fieldId);

        if (!toEntity.equals(mainEntity)) {
            history.put(FIELD_REF_VALUE, HistoryUtil.constructReferenceValue(toEntity));
        }

        // for selection field, the raw values are the selected entity collections
        history.put(ATTR_RAW_VALUE_BEFORE, fromEntity.getEntityCollection(fieldId));
        history.put(ATTR_RAW_VALUE_AFTER, toEntity.getEntityCollection(fieldId));
        history.put(ATTR_CURRENT_ENTITY, toEntity);
        history.put(FIELD_CREATE_USER, mainEntity.getString(FIELD_UPDATE_USER));
        history.put(FIELD_CREATE_USER_NAME, mainEntity.getString(FIELD_UPDATE_USER_NAME));
        history.put(FIELD_CREATED_ON, context.get(ATTR_HISTORY_CREATED_ON));
        history.put(FIELD_TRACKING_LEVEL, htyDefItem.getLong(FIELD_TRACKING_LEVEL));
        docHistories.add(history);
    }

}
