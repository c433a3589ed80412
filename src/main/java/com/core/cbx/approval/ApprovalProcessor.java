package com.core.cbx.approval;

import com.core.cbx.approval.exception.ApprovalException;
import com.core.cbx.approval.exception.ApprovalProfileExistException;
import com.core.cbx.approval.exception.NotApprovalStageException;
import com.core.cbx.approval.exception.NotApproverException;
import com.core.cbx.approval.handler.ApprovalProfileEventHandler;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.event.EventDispatcher;
import com.core.cbx.notification.NotificationModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Runs an approval profile: requests approval of a document, and records the approvers'
 * decisions, moving the profile stage by stage until it is approved or rejected. The document
 * is confirmed when its profile is approved and returned to draft when it is rejected.
 */
public final class ApprovalProcessor {

    private static final CNTLogger LOGGER = LogFactory.getLogger(ApprovalProcessor.class);

    private static final String ENTITY_APRV_PROFILE = "AprvProfile";
    private static final String ENTITY_APRV_STAGE = "AprvStage";
    private static final String ENTITY_APRV_STAGE_APPROVER = "AprvStageApprover";

    /** The approval profile being processed (full entity with stages and approvers). */
    private final DynamicEntity aprvProfile;

    private ApprovalProcessor(DynamicEntity aprvProfile) {
        this.aprvProfile = aprvProfile;
    }

    /**
     * Create and start the approval profile of a document from an approval template.
     *
     * @param doc the saved document waiting for approval
     * @param templateId the approval template id
     * @throws ApprovalException if the document already has a pending profile, or the profile
     *         cannot be created or saved
     */
    public static void requestForApproval(DynamicEntity doc, String templateId) throws ApprovalException {
        try {
            Criterion criterion = new Criterion(ENTITY_APRV_PROFILE);
            criterion.addRestriction(Restriction.eq("docEntityName", doc.getEntityName()));
            criterion.addRestriction(Restriction.eq("docId", doc.getId()));
            criterion.addRestriction(Restriction.eq("status", ApprovalUtil.STATUS_PENDING));
            // At most one pending profile is allowed per document. A profile that is approved or
            // rejected does not block a new request.
            if (DynamicEntityModel.findUniqueBy(criterion, false) != null) {
                throw new ApprovalProfileExistException("000009", "pending approval profile already exists for "
                        + doc.getEntityName() + " " + doc.getId());
            }

            DynamicEntity aprvProfile = ApprovalUtil.createApprovalProfile(doc, templateId);
            aprvProfile.setDomainId(doc.getDomainId());
            aprvProfile.setHubDomainId(doc.getHubDomainId());

            ApprovalProcessor processor = new ApprovalProcessor(aprvProfile);
            List<DynamicEntity> notifyStages = new ArrayList<DynamicEntity>();
            // The first stage is made current, and stages skipped on the way are approved, before
            // the first save, so one save stores them together.
            DynamicEntity firstStage = processor.moveToNextStage(null, notifyStages);
            DynamicEntity before = aprvProfile.copy();
            processor.save(before);
            // Null also when every stage was skipped. Then completeProfile gets no last stage and
            // sends no profile notifications.
            if (firstStage == null) {
                // A template without stages to approve completes at once.
                processor.completeProfile(null, true);
            } else {
                processor.notifyStages(notifyStages, "notifyStageAvailable", "notifyStageAvailableProfiles");
            }
        } catch (DataException e) {
            throw new ApprovalException("000010", "data exception in requestForApproval.", e);
        }
    }

    /**
     * The processor of the approval profile that a decision belongs to.
     *
     * @param decisionInfo the decision, naming the stage approver
     * @return the processor
     * @throws ApprovalException if the approver, stage or profile is not found, or the stage is not
     *         the pending current stage
     */
    public static ApprovalProcessor retrieveApprovalProcessor(DecisionInfo decisionInfo) throws ApprovalException {
        try {
            // An approver's parentId is its stage id, and a stage's parentId is its profile id.
            // The full profile is loaded so the stages and approvers are in memory.
            DynamicEntity approver = DynamicEntityModel.findUniqueEntityBy(ENTITY_APRV_STAGE_APPROVER, "id",
                    decisionInfo.getAprvStageApproverId(), false);
            if (approver == null) {
                throw new NotApproverException("000011", "approver not found: " + decisionInfo.getAprvStageApproverId());
            }
            DynamicEntity stage = DynamicEntityModel.findUniqueEntityBy(ENTITY_APRV_STAGE, "id",
                    ObjectUtils.toString(approver.get("parentId")), false);
            if (stage == null) {
                throw new NotApprovalStageException("000012", "approval stage not found.");
            }
            DynamicEntity aprvProfile = DynamicEntityModel.getFullEntity(ENTITY_APRV_PROFILE,
                    ObjectUtils.toString(stage.get("parentId")));
            if (aprvProfile == null) {
                throw new NotApprovalStageException("000013", "approval profile not found.");
            }
            // Whether the stage and approver can decide is checked only when the decision is
            // recorded.
            return new ApprovalProcessor(aprvProfile);
        } catch (DataException e) {
            throw new ApprovalException("000014", "data exception in retrieveApprovalProcessor.", e);
        }
    }

    /**
     * Record an approval. The stage is approved once it has its minimum number of approvals, and
     * the next stage becomes current; after the last stage the profile is approved.
     *
     * @param decisionInfo the decision
     * @throws ApprovalException if the approver or stage cannot take a decision, or saving fails
     */
    public void approveStage(DecisionInfo decisionInfo) throws ApprovalException {
        try {
            // The snapshot is taken before any change, so the change event covers the decision and
            // the stage moves.
            DynamicEntity before = aprvProfile.copy();
            DynamicEntity[] stageAndApprover = findCurrentStageAndApprover(decisionInfo);
            DynamicEntity stage = stageAndApprover[0];
            recordDecision(stageAndApprover[1], decisionInfo, ApprovalUtil.STATUS_APPROVED);

            // If a stage needs 2 approvals and only 1 is approved so far, only the decision is
            // saved and the stage stays current.
            if (countApproved(stage) < getMinApproved(stage)) {
                save(before);
                return;
            }

            stage.put("status", ApprovalUtil.STATUS_APPROVED);
            stage.put("approvalDate", DateTime.now());
            List<DynamicEntity> availableStages = new ArrayList<DynamicEntity>();
            DynamicEntity nextStage = moveToNextStage(stage, availableStages);
            // The decision is stored before any notification is sent. completeProfile then saves
            // again with its own snapshot.
            save(before);

            notifyStages(Collections.singletonList(stage), "notifyStageApproved", "notifyStageApprovedProfiles");
            if (nextStage == null) {
                completeProfile(stage, true);
            } else {
                notifyStages(availableStages, "notifyStageAvailable", "notifyStageAvailableProfiles");
            }
        } catch (DataException e) {
            throw new ApprovalException("000015", "data exception in approveStage.", e);
        }
    }

    /**
     * Record a rejection. The stage is rejected; the profile returns to the stage of
     * rejectReturnStageSeq when that is an earlier stage, otherwise the profile is rejected.
     *
     * @param decisionInfo the decision
     * @throws ApprovalException if the approver or stage cannot take a decision, or saving fails
     */
    public void rejectStage(DecisionInfo decisionInfo) throws ApprovalException {
        try {
            DynamicEntity before = aprvProfile.copy();
            DynamicEntity[] stageAndApprover = findCurrentStageAndApprover(decisionInfo);
            DynamicEntity stage = stageAndApprover[0];
            DynamicEntity approver = stageAndApprover[1];
            recordDecision(approver, decisionInfo, ApprovalUtil.STATUS_REJECTED);
            approver.put("rejectReason", decisionInfo.getRejectReason());

            stage.put("status", ApprovalUtil.STATUS_REJECTED);
            stage.put("approvalDate", DateTime.now());
            // If there is no return stage, no stage is current afterwards.
            stage.put("currentStage", false);

            DynamicEntity returnStage = findReturnStage(stage);
            if (returnStage != null) {
                // Resetting keeps the approvers' userId, comment and rejectReason. Only status and
                // approvalDate are cleared.
                resetStagesFrom(returnStage);
                returnStage.put("currentStage", true);
            }
            save(before);

            notifyStages(Collections.singletonList(stage), "notifyStageRejected", "notifyStageRejectedProfiles");
            if (returnStage == null) {
                completeProfile(stage, false);
            } else {
                notifyStages(Collections.singletonList(returnStage), "notifyStageAvailable",
                        "notifyStageAvailableProfiles");
            }
        } catch (DataException e) {
            throw new ApprovalException("000016", "data exception in rejectStage.", e);
        }
    }

    /**
     * The current pending stage and the pending approver named by the decision.
     */
    private DynamicEntity[] findCurrentStageAndApprover(DecisionInfo decisionInfo) throws ApprovalException {
        // Decisions are taken only on a pending profile.
        if (!StringUtils.equals(aprvProfile.getString("status"), ApprovalUtil.STATUS_PENDING)) {
            throw new NotApprovalStageException("000017", "approval profile is not pending.");
        }
        for (DynamicEntity stage : getStages()) {
            Collection<DynamicEntity> approvers = stage.getEntityCollection("approvers");
            if (approvers == null) {
                continue;
            }
            for (DynamicEntity approver : approvers) {
                // Approvers are matched by id across all stages. A match in a stage that is not
                // the current one throws instead of searching on.
                if (!StringUtils.equals(approver.getId(), decisionInfo.getAprvStageApproverId())) {
                    continue;
                }
                // A stage without the currentStage flag counts as not current.
                if (!stage.getBoolean("currentStage", Boolean.FALSE)
                        || !StringUtils.equals(stage.getString("status"), ApprovalUtil.STATUS_PENDING)) {
                    throw new NotApprovalStageException("000018", "stage is not the current pending stage.");
                }
                if (!StringUtils.equals(approver.getString("status"), ApprovalUtil.STATUS_PENDING)) {
                    throw new NotApproverException("000019", "approver has already made a decision.");
                }
                return new DynamicEntity[] {stage, approver};
            }
        }
        throw new NotApproverException("000020", "approver not found in approval profile.");
    }

    private static void recordDecision(DynamicEntity approver, DecisionInfo decisionInfo, String status) {
        approver.put("status", status);
        approver.put("userId", decisionInfo.getUserId());
        approver.put("approvalComment", decisionInfo.getComment());
        approver.put("approvalDate", DateTime.now());
        // Custom fields are written after the standard ones, so a custom key such as "status" or
        // "userId" overwrites them.
        if (decisionInfo.getCustomFields() != null) {
            for (Map.Entry<String, Object> entry : decisionInfo.getCustomFields().entrySet()) {
                approver.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private static int countApproved(DynamicEntity stage) {
        int count = 0;
        Collection<DynamicEntity> approvers = stage.getEntityCollection("approvers");
        if (approvers != null) {
            for (DynamicEntity approver : approvers) {
                if (StringUtils.equals(approver.getString("status"), ApprovalUtil.STATUS_APPROVED)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * The approvals a stage needs: minApproved, at least one.
     */
    private static long getMinApproved(DynamicEntity stage) {
        // A missing value defaults to 1. A value of 0 or less is raised to 1, so a stage always
        // needs at least one approval.
        Long minApproved = stage.getLong("minApproved", 1L);
        return minApproved == null || minApproved < 1 ? 1 : minApproved;
    }

    /**
     * Make the stage after the given one current (the first stage when null). Pending stages
     * without approvers that are not mandatory are approved on the way. Returns the new current
     * stage, or null when no stage is left; the stages made available are added to the list.
     */
    private DynamicEntity moveToNextStage(DynamicEntity stage, List<DynamicEntity> availableStages) {
        List<DynamicEntity> stages = getStages();
        // If the stage is not found, indexOf gives -1 and the walk starts from the first stage.
        int index = stage == null ? 0 : stages.indexOf(stage) + 1;
        if (stage != null) {
            stage.put("currentStage", false);
        }
        for (; index < stages.size(); index++) {
            DynamicEntity next = stages.get(index);
            Collection<DynamicEntity> approvers = next.getEntityCollection("approvers");
            // A mandatory stage without approvers still becomes current. Skipped stages are not
            // added to availableStages, so no one is notified about them.
            if ((approvers == null || approvers.isEmpty()) && !next.getBoolean("mandatory", Boolean.FALSE)) {
                next.put("status", ApprovalUtil.STATUS_APPROVED);
                continue;
            }
            next.put("currentStage", true);
            availableStages.add(next);
            return next;
        }
        return null;
    }

    /**
     * The earlier stage whose seq is rejectReturnStageSeq, or null.
     */
    private DynamicEntity findReturnStage(DynamicEntity rejectedStage) {
        // Seqs are compared as strings, so an Integer 2 and a Long 2 both match as "2".
        Object returnSeq = aprvProfile.get("rejectReturnStageSeq");
        if (returnSeq == null) {
            return null;
        }
        for (DynamicEntity stage : getStages()) {
            // Only stages before the rejected one in seq order qualify. A return seq equal to or
            // after the rejected stage gives null, and the profile is rejected.
            if (stage == rejectedStage) {
                return null;
            }
            if (StringUtils.equals(ObjectUtils.toString(stage.get("seq")), ObjectUtils.toString(returnSeq))) {
                return stage;
            }
        }
        return null;
    }

    /**
     * Set the given stage and every later stage, with their approvers, back to pending.
     */
    private void resetStagesFrom(DynamicEntity returnStage) {
        boolean reset = false;
        for (DynamicEntity stage : getStages()) {
            // Compared by identity. Once the return stage is reached, it and every later stage,
            // including the rejected one, are reset.
            reset = reset || stage == returnStage;
            if (!reset) {
                continue;
            }
            stage.put("status", ApprovalUtil.STATUS_PENDING);
            stage.put("approvalDate", null);
            Collection<DynamicEntity> approvers = stage.getEntityCollection("approvers");
            if (approvers != null) {
                for (DynamicEntity approver : approvers) {
                    approver.put("status", ApprovalUtil.STATUS_PENDING);
                    approver.put("approvalDate", null);
                }
            }
        }
    }

    /**
     * Approve or reject the profile: the document is confirmed or returned to draft, the
     * configured handler is invoked and the profile notifications are sent.
     */
    private void completeProfile(DynamicEntity lastStage, boolean approved) throws DataException {
        // A new snapshot is taken because the stage changes were already saved.
        DynamicEntity before = aprvProfile.copy();
        aprvProfile.put("status", approved ? ApprovalUtil.STATUS_APPROVED : ApprovalUtil.STATUS_REJECTED);
        aprvProfile.put("approvalDate", DateTime.now());
        save(before);

        DynamicEntity doc = DynamicEntityModel.getFullEntity(aprvProfile.getString("docEntityName"),
                aprvProfile.getString("docId"));
        // A missing document does not stop completion. The handler then receives a null document.
        if (doc != null) {
            if (approved) {
                doc.putValue("editingStatus", "confirmed");
                // A version of null or 0 becomes 1 on first confirmation. Any other version is
                // kept.
                if (doc.getVersion() == null || doc.getVersion().longValue() == 0) {
                    doc.setVersion(1L);
                }
            } else {
                doc.putValue("editingStatus", "draft");
            }
            DynamicEntityModel.saveEntity(doc);
        }

        // The flag fields are "invokeApproved" and "invokeRejected", and the class fields are
        // "invokeApprovedClass" and "invokeRejectedClass".
        String prefix = approved ? "invokeApproved" : "invokeRejected";
        if (aprvProfile.getBoolean(prefix, Boolean.FALSE)) {
            invokeHandler(aprvProfile.getString(prefix + "Class"), doc);
        }

        if (lastStage != null) {
            if (approved) {
                notifyStages(Collections.singletonList(lastStage), "notifyProfileApproved",
                        "notifyProfileApprovedProfiles");
            } else {
                notifyStages(Collections.singletonList(lastStage), "notifyProfileRejected",
                        "notifyProfileRejectedProfiles");
            }
        }
        LOGGER.info("Approval profile " + aprvProfile.getId() + " " + aprvProfile.getString("status"));
    }

    private void invokeHandler(String className, DynamicEntity doc) throws DataException {
        if (StringUtils.isBlank(className)) {
            return;
        }
        try {
            // The class needs a public no-arg constructor. A class that is not an
            // ApprovalProfileEventHandler throws ClassCastException, which is not wrapped.
            ApprovalProfileEventHandler handler = (ApprovalProfileEventHandler) Class
                    .forName(StringUtils.trim(className)).newInstance();
            handler.execute(aprvProfile, doc);
        } catch (ClassNotFoundException e) {
            throw new DataException(null, "approval handler not found: " + className, e);
        } catch (InstantiationException e) {
            throw new DataException(null, "cannot create approval handler: " + className, e);
        } catch (IllegalAccessException e) {
            throw new DataException(null, "cannot create approval handler: " + className, e);
        }
    }

    /**
     * Send the notifications of an event flag (e.g. notifyStageApproved) for the given stages,
     * one per profile selected in the matching profiles field.
     */
    private void notifyStages(List<DynamicEntity> stages, String flagField, String profilesField)
            throws DataException {
        // One notification is sent per stage per selected profile. For example, 2 stages and 3
        // profiles give 6 sends. Selections without a ref are skipped.
        if (!aprvProfile.getBoolean(flagField, Boolean.FALSE)) {
            return;
        }
        Collection<DynamicEntity> selections = aprvProfile.getEntityCollection(profilesField);
        if (selections == null) {
            return;
        }
        for (DynamicEntity stage : stages) {
            for (DynamicEntity selection : selections) {
                DynamicEntity notificationProfile = selection.getEntity("ref");
                if (notificationProfile != null) {
                    NotificationModel.sendNotification(notificationProfile.getId(), stage, null);
                }
            }
        }
    }

    /**
     * The stages of the profile in seq order.
     */
    @SuppressWarnings("unchecked")
    private List<DynamicEntity> getStages() {
        // A new list is built on each call, but it holds the profile's own stage objects, so
        // changes made through it reach the profile.
        List<DynamicEntity> stages = new ArrayList<DynamicEntity>();
        Object value = aprvProfile.get("stages");
        if (value instanceof Collection) {
            stages.addAll((Collection<DynamicEntity>) value);
        }
        Collections.sort(stages, new Comparator<DynamicEntity>() {
            @Override
            public int compare(DynamicEntity stage1, DynamicEntity stage2) {
                // A missing or non-numeric seq reads as 0 and sorts first. Stages with equal seqs
                // keep their collection order, since the sort is stable.
                long seq1 = NumberUtils.toLong(ObjectUtils.toString(stage1.get("seq")));
                long seq2 = NumberUtils.toLong(ObjectUtils.toString(stage2.get("seq")));
                // Compared rather than subtracted, because casting a long difference to int can
                // overflow.
                return seq1 < seq2 ? -1 : (seq1 == seq2 ? 0 : 1);
            }
        });
        return stages;
    }

    private void save(DynamicEntity before) throws DataException {
        DynamicEntityModel.saveEntity(aprvProfile);
        // The event compares the given snapshot with the profile as just saved.
        EventDispatcher.dispatchApprovalChangesEvent(before, aprvProfile);
    }
}
