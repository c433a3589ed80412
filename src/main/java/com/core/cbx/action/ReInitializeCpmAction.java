/*
 * Rebuilds the CPM documents that link a document to each of its apply entities from a chosen CPM
 * template. For each entity it looks up the latest existing CpmDoc for that document and entity
 * pair, and has CpmUtil build the new one, optionally keeping existing tasks. If the result was
 * modified, it is locked, checked to be the latest revision, and amended. The document is then
 * saved between two overridable hooks. The saved documents become the "result" list. When
 * requested, the document's past events are then queued for replay. Validation first checks the
 * template's anchor field.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ReInitializeCpm;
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
import com.core.cbx.trigger.exception.TriggerActionException;
import com.core.cbx.util.CpmUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class ReInitializeCpmAction extends BaseAction<ReInitializeCpm> implements Transactional {

    @Override
    protected void process(final ReInitializeCpm actionContext) throws ActionException {
        DynamicEntity cpmTempl = null;
        DynamicEntity doc = actionContext.getDoc();
        try {

            // Fetch the CPMTemplate
            cpmTempl = DynamicEntityModel.getFullEntity("CpmTempl", actionContext.getCpmTemplateId());

            // check if null
            if (null == cpmTempl) {
                // A missing template stops the action before any CpmDoc is touched.
                throw new ActionException("010027", "A CPM Template can not be found with id :" + actionContext.getCpmTemplateId());
            }

            final List<DynamicEntity> applyEntities = actionContext.getApplyEntities();
            final List<DynamicEntity> result = new ArrayList<DynamicEntity>();
            for (DynamicEntity entity : applyEntities) {

                Criterion criterion = new Criterion("CpmDoc");
                criterion.addRestriction(Restriction.eq("docId", doc.getId()));
                criterion.addRestriction(Restriction.eq("refDocId", entity.getId()));
                criterion.addRestriction(Restriction.eq("refEntityName", entity.getEntityName()));
                criterion.addRestriction(Restriction.eq("isLatest", true));
                // This is null when the pair has no latest CpmDoc yet. The null is passed on to
                // createCpmDoc as the existing document.
                DynamicEntity existsCpmDoc = DynamicEntityModel.findUniqueBy(criterion, true);
                DynamicEntity newCpmDoc = null;
                try {
                    newCpmDoc = CpmUtil.createCpmDoc(cpmTempl, doc, entity, existsCpmDoc, actionContext.isKeepExistingTasks());
                } catch (CpmActionException cpmEx) {
                    // The validation errors are copied onto the action context before rethrowing.
                    // The outer catch then wraps the exception as 013002.
                    CpmUtil.repackValidationError(cpmEx, actionContext);
                    throw cpmEx;
                }

                // Only modified documents go through lock, revision check and amend. Unmodified
                // ones skip straight to the hooks and save.
                if (newCpmDoc.isFullEntityModified()) {
                    if (!lockDoc(newCpmDoc)) {
                        logger.debug("Document cannot be locked by current user");
                        // Returning here leaves the whole action, not just this entity. Later
                        // entities are not processed, "result" is not set, and no event replay is
                        // queued, while documents of earlier entities have already been saved in
                        // this call.
                        return;
                    }
                    // Has it been upissued?
                    if (!DynamicEntityModel.isDocLatestRevision(newCpmDoc)) {
                        logger.debug("Document is not the latest revision");
                        // The lock taken just above is released before leaving, because this
                        // document will not be amended.
                        unlockDoc(newCpmDoc);
                        return;
                    }

                    // amend doc
                    final AmendDocWorkerAction workerAction = new AmendDocWorkerAction(newCpmDoc);
                    workerAction.execute();
                }
                // The hooks run for every document that is saved, whether or not it was modified.
                beforeSaveCpmDoc(newCpmDoc);
                DynamicEntityModel.saveEntity(newCpmDoc);
                afterSaveCpmDoc(newCpmDoc);

                result.add(newCpmDoc);
            }

            if (actionContext.isApplyPastEvents()) {
                // Replay is queued and starts on a new thread as the current user once this
                // action's transaction has committed, so it sees the rebuilt documents and its
                // errors never reach the caller.
                final Runnable eventThread = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Selects every event of the document in its domain, oldest first, so
                            // events are dispatched in the order they were created.
                            final Criterion criterion = new Criterion("Event");
                            criterion.addRestriction(Restriction.eq("docId", actionContext.getDoc().getId()));
                            criterion.addRestriction(Restriction.eq("domainId", actionContext.getDoc().getString("domainId")));
                            criterion.addOrder(Order.asc("createdOn"));

                            final List<DynamicEntity> events = DynamicEntityModel.findEntities(criterion, true);
                            if (CollectionUtils.isNotEmpty(events)) {
                                for (DynamicEntity event : events) {
                                    // Replayed events are not archived; notifications only when requested.
                                    event.put("noArchive", Boolean.TRUE);
                                    if (!actionContext.isGenerateNotification()) {
                                        event.put("noNotification", Boolean.TRUE);
                                    }
                                    EventDispatcher.dispatchEvent(event);
                                }
                            }
                        } catch (Exception e) {
                            // Any failure ends the replay of the remaining events. It is logged as
                            // a warning with code 000007 and is not rethrown.
                            final SystemException e1 = new TriggerActionException("000007", e);
                            logger.warn(e1.getId(), e1.getMessage(), e1);
                        }
                    }

                };

                EventDispatcher.addQueue(eventThread);
            }

            actionContext.setResult("result", result);
        } catch (DataException e) {
            throw new ActionException("013001", e);
        } catch (CpmActionException e) {
            throw new ActionException("013002", e);
        }

    }

    /**
     * Empty here. Subclasses can use it to adjust each CpmDoc just before it is saved.
     */
    protected void beforeSaveCpmDoc(DynamicEntity cpmDoc) throws ActionException {

    }

    /**
     * Empty here. Subclasses can use it to act on each CpmDoc right after it is saved.
     */
    protected void afterSaveCpmDoc(DynamicEntity cpmDoc) throws ActionException {

    }

    /**
     * Returns the worker's result, which is false when the current user cannot hold the lock.
     */
    private boolean lockDoc(DynamicEntity doc) throws ActionException {
        final LockDocWorkerAction lockWorker = new LockDocWorkerAction(doc);
        lockWorker.execute();
        return lockWorker.isResult();
    }

    private void unlockDoc(DynamicEntity doc) throws ActionException {
        final UnlockDocWorkerAction unlockWorker = new UnlockDocWorkerAction(doc);
        unlockWorker.execute();
    }

    @Override
    protected void validate(final ReInitializeCpm actionContext) throws ActionException {
        // The base validation runs before the anchor field check.
        super.validate(actionContext);

        // Delegate validation role to validateAnchorFieldDate to anchor field of CpmTempl is not empty.
        CpmUtil.validateAnchorFieldDate(actionContext, actionContext.getCpmTemplateId());
    }
}
