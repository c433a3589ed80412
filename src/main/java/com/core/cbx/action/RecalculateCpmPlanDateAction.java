/*
 * Recomputes the planned start and end dates of CPM tasks after an anchor date changes. For each
 * ref entity it walks the entity's latest CpmDocs, then each document's template, then its latest
 * tasks. Each task is matched to its template task by taskTemplId. The start date is computed from
 * the anchor, and the end date from that new start. Each task is then locked, amended, confirmed,
 * saved and unlocked. Documents without a template, documents without tasks, and tasks missing
 * from the template are skipped. Validation first checks the anchor field of the template applied
 * to each ref entity.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.RecalculateCpmPlanDate;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.AmendDocWorkerAction;
import com.core.cbx.action.workerAction.ConfirmDocWorkerAction;
import com.core.cbx.action.workerAction.LockDocWorkerAction;
import com.core.cbx.action.workerAction.SaveDocWorkerAction;
import com.core.cbx.action.workerAction.UnlockDocWorkerAction;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.cpm.exception.CpmActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.system.data.mapper.CpmMapper;
import com.core.cbx.util.CpmUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * This class is to handle the re-calculation of CpmTask when an anchor date of entity is changed
 *
 */
public class RecalculateCpmPlanDateAction extends BaseAction<RecalculateCpmPlanDate> implements Transactional {

    private final static String CPM_MAPPER = CpmMapper.class.getName();

    /**
     * The full query id is the mapper's class name plus the statement name:
     * com.core.cbx.system.data.mapper.CpmMapper.findEntityCpmTemplate.
     */
    private final static String QUERY_CPM_TEMPL = CPM_MAPPER+".findEntityCpmTemplate";

    @Override
    protected void process(final RecalculateCpmPlanDate actionContext) throws ActionException {

        List<DynamicEntity> refEntities = actionContext.getRefEntities();

        // A null or empty list ends the action without loading anything.
        if (CollectionUtils.isEmpty(refEntities)) {
            return;
        }

        try {

            // The document is reloaded in full by name and id. It is then used as the anchor
            // source in every start date calculation.
            DynamicEntity doc = DynamicEntityModel.getFullEntity(actionContext.getDoc().getEntityName(), actionContext.getDoc().getId());

            for (DynamicEntity refEntity : refEntities) {
                // get all the CpmDocs for this Entity
                Criterion criterion = new Criterion("CpmDoc");
                criterion.addRestriction(Restriction.eq("refEntityName", refEntity.getEntityName()));
                criterion.addRestriction(Restriction.eq("refDocId", refEntity.getId()));
                criterion.addRestriction(Restriction.eq("isLatest", true));

                List<DynamicEntity> cpmDocs = DynamicEntityModel.findEntities(criterion, true);

                for (DynamicEntity cpmDoc : cpmDocs) {
                    // get cpmTempl
                    DynamicEntity cpmTempl = DynamicEntityModel.getFullEntity("CpmTempl", cpmDoc.getString("cpmTemplId"));
                    // CpmDocs whose template can no longer be loaded keep their current task
                    // dates.
                    if (cpmTempl == null) {
                        continue;
                    }
                    // get all the cpm tasks
                    Criterion critTask = new Criterion("CpmTask");
                    critTask.addRestriction(Restriction.eq("parentId", cpmDoc.getId()));
                    critTask.addRestriction(Restriction.eq("isLatest", true));

                    final List<DynamicEntity> cpmTasks = DynamicEntityModel.findEntities(critTask, true);
                    if (CollectionUtils.isEmpty(cpmTasks)) {
                        continue;
                    }

                    // The referenced entity is reloaded from the CpmDoc's own ref fields rather
                    // than taken from the context list.
                    DynamicEntity entity = DynamicEntityModel.getFullEntity(cpmDoc.getString("refEntityName"),
                            cpmDoc.getString("refDocId"));

                    for (DynamicEntity cpmTask : cpmTasks) {

                        Criterion cpmTaskCriterion = new Criterion("CpmTemplTask");
                        cpmTaskCriterion.addRestriction(Restriction.eq("parentId", cpmTempl.getId()));
                        cpmTaskCriterion.addRestriction(Restriction.eq("taskTemplId", cpmTask.get("taskTemplId")));

                        List<DynamicEntity> cpmTemplTasks = DynamicEntityModel.findEntities(cpmTaskCriterion, false);

                        if (CollectionUtils.isEmpty(cpmTemplTasks)) {
                            // This task was not defined in the template
                            continue;
                        }
                        // When several template tasks share the taskTemplId, only the first one
                        // returned is used.
                        DynamicEntity cpmTemplTask = cpmTemplTasks.get(0);

                        // re-calculate planStart date
                        DateTime startDate = CpmUtil.calculatePlanStartDate(doc, entity, cpmDoc.getString("anchorDateFieldId"),
                                cpmDoc.getString("appliedLevel"), cpmDoc.getLong("cpmTemplType"),
                                cpmTemplTask.getDateTime("planStart"), cpmTemplTask.getLong("offset"));

                        // re-calculate planEnd date
                        DateTime endDate = CpmUtil.calculatePlanEndDate(cpmDoc.getLong("cpmTemplType"), startDate, cpmTemplTask.getDateTime("planEnd"),
                                cpmTemplTask.getLong("duration"));

                        cpmTask.put("planStart", startDate);
                        cpmTask.put("planEnd", endDate);
                        // The lock result is not checked: a task locked by another user is refused
                        // by the amend below, which fails the whole recalculation.
                        lockDoc(cpmTask);
                        // The finally block unlocks the task even when amend, confirm or save
                        // throws. The exception still propagates and stops the action.
                        try {
                            // update cpm task's planStart, planEnd date
                            final AmendDocWorkerAction amendDocWorkerAction = new AmendDocWorkerAction(cpmTask);
                            amendDocWorkerAction.execute();

                            final ConfirmDocWorkerAction confirmDocWorkerAction = new ConfirmDocWorkerAction(cpmTask);
                            confirmDocWorkerAction.execute();

                            final SaveDocWorkerAction saveDocWorkerAction = new SaveDocWorkerAction(cpmTask);
                            saveDocWorkerAction.execute();

                        } finally {
                            unlockDoc(cpmTask);
                        }
                    }
                }
            }
        } catch (DataException e) {
            // Both catches turn lower-level failures into an ActionException, with codes 013001
            // for data errors and 013002 for CPM errors.
            throw new ActionException("013001", e);
        } catch (CpmActionException e) {
            throw new ActionException("013002", e);
        }

    }

    private boolean lockDoc(DynamicEntity doc) throws ActionException {
        final LockDocWorkerAction lockWorker = new LockDocWorkerAction(doc);
        lockWorker.execute();
        return lockWorker.isResult();
    }

    private void unlockDoc(DynamicEntity doc) throws ActionException {
        final UnlockDocWorkerAction unlockWorker = new UnlockDocWorkerAction(doc);
        unlockWorker.execute();
    }

    /**
     * Validates the anchor date field of the CPM template applied to each ref entity.
     * Entities whose CPM template cannot be loaded are skipped.
     */
    @Override
    protected void validate(final RecalculateCpmPlanDate actionContext) throws ActionException {
        super.validate(actionContext);

        try {
            for (DynamicEntity entity : actionContext.getRefEntities()) {
                // Look up the CPM template applied to this entity
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("refEntityName", entity.getEntityName());
                // The query finds the template through the entity's name and id. Only the first
                // row is used, and its id is treated as the template id.
                params.put("refDocId", entity.getId());

                List<DynamicEntity> cpmTemplIdEnt = DynamicEntityModel.findByQuery(QUERY_CPM_TEMPL, params);

                if (CollectionUtils.isNotEmpty(cpmTemplIdEnt)) {
                    DynamicEntity cpmTempl = DynamicEntityModel.getFullEntity("CpmTempl", cpmTemplIdEnt.get(0).getId());

                    // A template id from the query that no longer loads skips validation for that
                    // entity.
                    if (cpmTempl == null) {
                        logger.info("Entity without CPMTemplate was skipped." + entity.getId());
                        continue;
                    }

                    // The id returned by the query is passed on, so the anchor check uses the
                    // template applied to this entity.
                    CpmUtil.validateAnchorFieldDate(actionContext, cpmTemplIdEnt.get(0).getId());

                }
            }

        } catch (DataException e) {
            throw new ActionException("013001", e);
        }
    }

}
