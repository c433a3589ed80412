/*
 * For each apply entity that has a CPM template, finds the latest CpmDoc tied to this document and
 * that entity, has CpmUtil build a new or refreshed CpmDoc from the template, and saves it between
 * two overridable hooks. A built CpmDoc that reports modifications must first be locked by the
 * current user and be the latest revision, and is then amended before the save. validate repeats
 * the same template lookup for each entity to check anchor field dates. The saved CpmDocs are
 * returned under "result", and the document's past events can be queued for replay.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.RefreshCpmTemplate;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.AmendDocWorkerAction;
import com.core.cbx.action.workerAction.LockDocWorkerAction;
import com.core.cbx.action.workerAction.UnlockDocWorkerAction;
import com.core.cbx.common.exception.SystemException;
import com.core.cbx.cpm.exception.CpmActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.event.EventDispatcher;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.trigger.exception.TriggerActionException;
import com.core.cbx.util.CpmUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * Creates or refreshes a CpmDoc for each apply entity that has a CPM template, and can replay the
 * document's past events on a separate thread after the commit.
 */
public class RefreshCpmTemplateAction extends BaseAction<RefreshCpmTemplate> implements Transactional {

    /**
     * Prefix for the mapper statement id; the full id below is passed to findByQuery.
     */
    private static final String CPM_MAPPER = "com.core.cbx.system.data.mapper.CpmMapper.";
    private static final String QUERY_CPM_TEMPL = CPM_MAPPER + "findEntityCpmTemplate";
    /**
     * Parameter names for the template query, shared by process and validate so both look
     * templates up the same way.
     */
    private static final String PARAM_REF_ENTITY_NAME = "refEntityName";
    private static final String PARAM_REF_DOC_ID = "refDocId";

    @Override
    protected void process(RefreshCpmTemplate actionContext) throws ActionException {

        // The parent document; every CpmDoc lookup and the past-event replay are keyed on its id.
        DynamicEntity doc = actionContext.getDoc();
        try {
            List<DynamicEntity> applyEntities = actionContext.getApplyEntities();
            List<DynamicEntity> result = new ArrayList<>();
            // Entities without a template are skipped, so result can hold fewer CpmDocs than there
            // are apply entities, and an empty apply list gives an empty result.
            for (DynamicEntity entity : applyEntities) {

                DynamicEntity cpmTempl = null;
                Map<String, Object> params = new HashMap<>();
                params.put(PARAM_REF_ENTITY_NAME, entity.getEntityName());
                params.put(PARAM_REF_DOC_ID, entity.getId());

                List<DynamicEntity> cpmTemplIdEnt = DynamicEntityModel.findByQuery(QUERY_CPM_TEMPL, params);

                if (CollectionUtils.isNotEmpty(cpmTemplIdEnt)) {
                    // Only the first row of the template query is used; any further rows are
                    // ignored.
                    cpmTempl = DynamicEntityModel.getFullEntity("CpmTempl", cpmTemplIdEnt.get(0).getId());
                }

                if (cpmTempl == null) {
                    LogFactory.getLogger(RecalculateCpmPlanDateAction.class).info("Entity without CPMTemplate was skipped." + entity.getId());
                    continue;
                }

                // Matches the current CpmDoc for this document and entity pair; existsCpmDoc may
                // be null, and createCpmDoc receives it together with the keep-existing-tasks
                // flag.
                Criterion criterion = new Criterion("CpmDoc");
                criterion.addRestriction(Restriction.eq("docId", doc.getId()));
                criterion.addRestriction(Restriction.eq("refDocId", entity.getId()));
                criterion.addRestriction(Restriction.eq("refEntityName", entity.getEntityName()));
                criterion.addRestriction(Restriction.eq("isLatest", true));

                DynamicEntity existsCpmDoc = DynamicEntityModel.findUniqueBy(criterion, true);

                DynamicEntity newCpmDoc = null;
                try {
                    newCpmDoc = CpmUtil.createCpmDoc(cpmTempl, doc, entity, existsCpmDoc, actionContext.isKeepExistingTasks());
                } catch (CpmActionException cpmEx) {
                    // Validation details are copied into the action context before the rethrow;
                    // the outer catch then wraps the exception with code 013002.
                    CpmUtil.repackValidationError(cpmEx, actionContext);
                    throw cpmEx;
                }
                // Only modified CpmDocs go through locking, the revision check and amending;
                // unmodified ones go straight to the save.
                if (newCpmDoc.isFullEntityModified()) {
                    if (!lockDoc(newCpmDoc)) {
                        logger.debug("Document cannot be locked by current user");
                        // This return ends the whole action, so the remaining entities are not
                        // processed and no "result" is set.
                        return;
                    }
                    if (!DynamicEntityModel.isDocLatestRevision(newCpmDoc)) {
                        logger.debug("Document is not the latest revision");
                        // Releases the lock taken just above before leaving.
                        unlockDoc(newCpmDoc);
                        return;
                    }

                    AmendDocWorkerAction workerAction = new AmendDocWorkerAction(newCpmDoc);
                    workerAction.execute();
                }
                // Subclasses can act on the CpmDoc immediately before and after it is persisted.
                beforeSaveCpmDoc(newCpmDoc);
                DynamicEntityModel.saveEntity(newCpmDoc);
                afterSaveCpmDoc(newCpmDoc);
                result.add(newCpmDoc);
            }
            // Past events are queued for replay, which starts on a new thread as the current user
            // once this action's transaction has committed; failures there are only logged and
            // never reach the caller.
            if (actionContext.isApplyPastEvents()) {
                // The Runnable reads actionContext only when it runs, so it uses the document held
                // by the context at that time.
                Runnable eventThread = new Runnable() {

                    public void run() {
                        try {
                            Criterion criterion = new Criterion("Event");
                            criterion.addRestriction(Restriction.eq("docId", actionContext.getDoc().getId()));
                            criterion.addRestriction(Restriction.eq("domainId", actionContext.getDoc().getString("domainId")));
                            // Oldest events first, so the replay dispatches them in the order they
                            // were created.
                            criterion.addOrder(Order.asc("createdOn"));
                            List<DynamicEntity> events = DynamicEntityModel.findEntities(criterion, true);
                            if (CollectionUtils.isNotEmpty(events)) {
                                for (DynamicEntity event : events) {
                                    // Every replayed event is marked noArchive; noNotification is
                                    // added only when notifications were not requested.
                                    event.put("noArchive", Boolean.TRUE);
                                    if (!actionContext.isGenerateNotification()) {
                                        event.put("noNotification", Boolean.TRUE);
                                    }
                                    EventDispatcher.dispatchEvent(event);
                                }
                            }
                        } catch (Exception e) {
                            // Wrapped with code 000007 only so it can be logged with an id.
                            SystemException e1 = new TriggerActionException("000007", e);
                            logger.warn(e1.getId(), e1.getMessage(), e1);
                        }
                    }
                };
                EventDispatcher.addQueue(eventThread);
            }
            // Reached only when the loop completes without one of the early returns.
            actionContext.setResult("result", result);
        } catch (DataException e) {
            // Data failures map to 013001 and CPM failures to 013002.
            throw new ActionException("013001", e);
        } catch (CpmActionException e) {
            throw new ActionException("013002", e);
        }
    }

    /**
     * Called with each CpmDoc right before DynamicEntityModel.saveEntity.
     */
    protected void beforeSaveCpmDoc(DynamicEntity cpmDoc) throws ActionException {
        // hook for subclasses; does nothing by default

    }

    protected void afterSaveCpmDoc(DynamicEntity cpmDoc) throws ActionException {
        // hook for subclasses; does nothing by default
    }

    @Override
    protected void validate(RefreshCpmTemplate actionContext) throws ActionException {
        // Base validation runs before the per-entity template checks.
        super.validate(actionContext);

        try {
            for (DynamicEntity entity : actionContext.getApplyEntities()) {
                Map<String, Object> params = new HashMap<>();
                params.put(PARAM_REF_ENTITY_NAME, entity.getEntityName());
                params.put(PARAM_REF_DOC_ID, entity.getId());

                List<DynamicEntity> cpmTemplIdEnt = DynamicEntityModel.findByQuery(QUERY_CPM_TEMPL, params);

                // Entities with no template row are skipped silently, and those whose full
                // template cannot be loaded are logged and skipped, matching how process treats
                // them.
                if (CollectionUtils.isNotEmpty(cpmTemplIdEnt)) {
                    DynamicEntity cpmTempl = DynamicEntityModel.getFullEntity("CpmTempl", cpmTemplIdEnt.get(0).getId());
                    if (cpmTempl == null) {
                        logger.info("Entity without CPMTemplate was skipped." + entity.getId());
                        continue;
                    }

                    // Receives the template id from the query row, not from the loaded template.
                    CpmUtil.validateAnchorFieldDate(actionContext, cpmTemplIdEnt.get(0).getId());
                }
            }
        } catch (DataException e) {
            throw new ActionException("013001", e);
        }
    }

    /**
     * Returns whether the lock worker succeeded; false means the current user could not lock the
     * document.
     */
    private boolean lockDoc(DynamicEntity doc) throws ActionException {
        LockDocWorkerAction lockWorker = new LockDocWorkerAction(doc);
        lockWorker.execute();
        return lockWorker.isResult();
    }

    private void unlockDoc(DynamicEntity doc) throws ActionException {
        UnlockDocWorkerAction unlockWorker = new UnlockDocWorkerAction(doc);
        unlockWorker.execute();
    }
}
