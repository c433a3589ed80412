/*
 * Logs in as the system user once for the whole class and saves three two-stage approval templates
 * on module sampleDoc. Each template is matched by a condition on the document name and assigned
 * to the system user; the batch and other-type templates also carry their own approval type and
 * reject reason code. Each test saves new SampleDoc rows in pending status through
 * requestApproval. That helper finds the one matching template, starts approval through
 * ApprovalProcessor, and reloads the profile with LoadAprvProfile. The tests then decide stages
 * with single and batch actions and check the profile status, the current stage and the document's
 * editingStatus. Teardown only logs out.
 */
package com.core.cbx.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.ApproveStage;
import com.core.cbx.action.actionContext.BatchApproveStages;
import com.core.cbx.action.actionContext.BatchRejectStages;
import com.core.cbx.action.actionContext.BatchValidateApprovalStages;
import com.core.cbx.action.actionContext.ListAvailableStageAssigneeGroup;
import com.core.cbx.action.actionContext.LoadAprvProfile;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.RejectStage;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A document matched by an approval template is requested for approval on save-and-confirm, and its
 * approval profile is decided stage by stage through the approval actions; stages of several
 * profiles of one approval type are validated and decided together by the batch actions.
 */
public class ApprovalActionsTest {

    private static final String PASSWORD = "approval-test-password";
    /**
     * Each name is matched by exactly one template condition; requestApproval asserts a single
     * match, so two templates matching the same name would fail it.
     */
    private static final String DOC_NAME = "aprv-test-doc";
    private static final String BATCH_DOC = "aprv-batch-doc";
    private static final String OTHER_TYPE_DOC = "aprv-other-type-doc";
    private static final String FREE_TEXT_DOC = "aprv-free-text-doc";

    /**
     * The system user's entity: the assignee of every stage except in the FreeText test, and the
     * id passed with TYPE_USER when deciding.
     */
    private static DynamicEntity user;

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        // A real login rather than the temporary one, because saveTemplate reads the logged-in
        // user's domain.
        ActionDispatcher.execute(new Login("system", PASSWORD));
        user = DynamicEntityModel.findUniqueEntityBy("User", "loginId", "system", false);

        // The plain template has no approval type and no reject reason code.
        saveTemplate("aprv-test-template", DOC_NAME, null, null, user);
        // The batch and other-type templates differ in both approval type and reason code.
        saveTemplate("aprv-batch-template", BATCH_DOC, approvalType("aprv-batch-type"), "quality", user);
        saveTemplate("aprv-other-type-template", OTHER_TYPE_DOC, approvalType("aprv-other-type"), "price", user);
    }

    private static String approvalType(String name) throws Exception {
        DynamicEntity type = DynamicEntityModel.createDynamicEntity("AprvType");
        type.put("name", name);
        DynamicEntityModel.saveEntity(type);
        return type.getId();
    }

    /**
     * Saves a two-stage template of the given approval type and stage reject reason code that
     * matches documents of the given name; a rejection returns to stage 1; the stages are assigned
     * to the given User or FreeText.
     */
    private static void saveTemplate(String name, String docName, String aprvTypeId, String rejectReasonCode,
            DynamicEntity assignee) throws Exception {
        DynamicEntity condition = DynamicEntityModel.createDynamicEntity("Condition");
        condition.put("name", name + "-condition");
        condition.put("expression", "entity.name = '" + docName + "'");
        DynamicEntityModel.saveEntity(condition);

        DynamicEntity templ = DynamicEntityModel.createDynamicEntity("AprvTempl");
        templ.put("name", name);
        templ.put("applyModule", "sampleDoc");
        templ.put("aprvTypeId", aprvTypeId);
        // Needs the login made in setUp; the template takes the logged-in user's domain.
        templ.put("domainId", AuthenticationUtil.getUser().getDomainId());
        templ.put("isLatest", true);
        templ.put("docStatus", "active");
        templ.put("rejectReturnStageSeq", 1L);
        List<DynamicEntity> stages = new ArrayList<DynamicEntity>();
        // Both stages share the reason code and assignee; minApproved of 1 means one approval
        // decides a stage.
        stages.add(templStage(1L, "check", rejectReasonCode, assignee));
        stages.add(templStage(2L, "sign off", rejectReasonCode, assignee));
        templ.put("stages", stages);
        DynamicEntity rule = DynamicEntityModel.createDynamicEntity("AprvTemplMatchRule");
        rule.put("condition", condition);
        // The single match rule wraps the condition saved above, so the template applies only to
        // documents with that name.
        templ.put("matchRules", Collections.singletonList(rule));
        DynamicEntityModel.saveEntity(templ);
    }

    @AfterClass
    public static void tearDown() {
        AuthenticationUtil.logout();
    }

    private static DynamicEntity templStage(long seq, String name, String rejectReasonCode, DynamicEntity ref)
            throws Exception {
        DynamicEntity assignee = DynamicEntityModel.createDynamicEntity("SelectionField");
        assignee.put("fieldId", "assigneeGroups");
        assignee.put("ref", ref);
        // The referenced entity's name is stored with the reference, so the same code serves a
        // User (decided with TYPE_USER) and a FreeText (decided with TYPE_FIELD).
        assignee.put("refEntity", ref.getEntityName());
        DynamicEntity stage = DynamicEntityModel.createDynamicEntity("AprvTemplStage");
        stage.put("seq", seq);
        stage.put("name", name);
        stage.put("minApproved", 1L);
        stage.put("rejectReasonCode", rejectReasonCode);
        // The stage gets a modifiable list with the one assignee group.
        stage.put("assigneeGroups", new ArrayList<DynamicEntity>(Collections.singletonList(assignee)));
        return stage;
    }

    /**
     * Saves a new document waiting for approval and requests approval with the one template that
     * matches it, as SaveAndConfirmAction does; returns its pending profile.
     */
    private static DynamicEntity requestApproval() throws Exception {
        return requestApproval(DOC_NAME);
    }

    private static DynamicEntity requestApproval(String docName) throws Exception {
        return requestApproval(docName, null);
    }

    private static DynamicEntity requestApproval(String docName, String remarks) throws Exception {
        DynamicEntity doc = DynamicEntityModel.createDynamicEntity("SampleDoc");
        doc.put("name", docName);
        doc.put("remarks", remarks);
        // The document is saved in pending status before approval is requested; remarks stays null
        // unless given.
        doc.put("editingStatus", "pending");
        DynamicEntityModel.saveEntity(doc);
        List<DynamicEntity> templates = ApprovalUtil.findMatchedTemplates(doc);
        assertEquals(1, templates.size());
        ApprovalProcessor.requestForApproval(doc, templates.get(0).getId());
        // The profile is read back through the action rather than taken from the processor, so it
        // shows the stored state.
        return loadProfile(doc.getId());
    }

    @SuppressWarnings("unchecked")
    private static DynamicEntity loadProfile(String docId) throws Exception {
        LoadAprvProfile load = new LoadAprvProfile(docId, "SampleDoc");
        ActionDispatcher.execute(load);
        List<DynamicEntity> profiles = (List<DynamicEntity>) load.getResultValue("resultSet");
        // Each document is expected to have exactly one profile.
        assertEquals(1, profiles.size());
        return profiles.get(0);
    }

    private static List<DynamicEntity> stagesOf(DynamicEntity profile) {
        // A copy sorted by seq, so index 0 is stage 1 and index 1 is stage 2, whatever order the
        // profile holds them in.
        List<DynamicEntity> stages = new ArrayList<DynamicEntity>(profile.getEntityCollection("stages"));
        Collections.sort(stages, new Comparator<DynamicEntity>() {
            @Override
            public int compare(DynamicEntity s1, DynamicEntity s2) {
                return s1.getLong("seq").compareTo(s2.getLong("seq"));
            }
        });
        return stages;
    }

    private static String docStatus(DynamicEntity profile) throws Exception {
        // Reads the document's stored editingStatus, which approval changes to "confirmed" or
        // "draft".
        return DynamicEntityModel.getFullEntity("SampleDoc", profile.getString("docId")).getString("editingStatus");
    }

    @SuppressWarnings("unchecked")
    @Test
    public void approvingEveryStageConfirmsTheDocument() throws Exception {
        DynamicEntity profile = requestApproval();
        List<DynamicEntity> stages = stagesOf(profile);

        ListAvailableStageAssigneeGroup list = new ListAvailableStageAssigneeGroup(profile.getId());
        ActionDispatcher.execute(list);
        // Only one assignee group is expected while stage 1 is current, and it belongs to that
        // stage.
        List<DynamicEntity> groups = (List<DynamicEntity>) list.getResultValue("RESULT_SET");
        assertEquals(1, groups.size());
        assertEquals(stages.get(0).getId(), groups.get(0).getString("stageId"));

        ActionDispatcher.execute(new ApproveStage(stages.get(0).getId(), AssigneeGroup.TYPE_USER, user.getId()));
        profile = loadProfile(profile.getString("docId"));
        // After stage 1 is approved the profile stays pending and the current stage moves to stage
        // 2.
        assertEquals("pending", profile.getString("status"));
        assertTrue(stagesOf(profile).get(1).getBoolean("currentStage", false));

        ActionDispatcher.execute(new ApproveStage(stages.get(1).getId(), AssigneeGroup.TYPE_USER, user.getId()));
        profile = loadProfile(profile.getString("docId"));
        // Approving the last stage approves the profile and sets the document to confirmed.
        assertEquals("approved", profile.getString("status"));
        assertEquals("confirmed", docStatus(profile));
    }

    @Test
    public void aRejectionReturnsToTheFirstStageAndThenToDraft() throws Exception {
        DynamicEntity profile = requestApproval();
        List<DynamicEntity> stages = stagesOf(profile);
        ActionDispatcher.execute(new ApproveStage(stages.get(0).getId(), AssigneeGroup.TYPE_USER, user.getId()));

        // Rejecting stage 2 returns the profile to stage 1, still pending, and clears currentStage
        // on stage 2.
        ActionDispatcher.execute(new RejectStage(stages.get(1).getId(), AssigneeGroup.TYPE_USER, user.getId(), "price"));
        profile = loadProfile(profile.getString("docId"));
        assertEquals("pending", profile.getString("status"));
        assertTrue(stagesOf(profile).get(0).getBoolean("currentStage", false));
        assertFalse(stagesOf(profile).get(1).getBoolean("currentStage", false));

        ActionDispatcher.execute(new RejectStage(stages.get(0).getId(), AssigneeGroup.TYPE_USER, user.getId(), "price"));
        profile = loadProfile(profile.getString("docId"));
        // Rejecting at stage 1 rejects the whole profile and sends the document back to draft.
        assertEquals("rejected", profile.getString("status"));
        assertEquals("draft", docStatus(profile));
    }

    /** A FreeText assignee names a field of the document ("login@domain"): that user approves. */
    @Test
    public void aFreeTextAssigneeIsTheUserTheDocumentNames() throws Exception {
        DynamicEntity freeText = DynamicEntityModel.createDynamicEntity("FreeText");
        freeText.put("content", "doc.remarks");
        DynamicEntityModel.saveEntity(freeText);
        saveTemplate("aprv-free-text-template", FREE_TEXT_DOC, null, null, freeText);
        DynamicEntity profile = requestApproval(FREE_TEXT_DOC, "system@/");
        // Approves in seq order, as stagesOf sorts them; approving stage 2 first fails, as the
        // next test shows.
        for (DynamicEntity stage : stagesOf(profile)) {
            ActionDispatcher.execute(new ApproveStage(stage.getId(), AssigneeGroup.TYPE_FIELD, freeText.getId()));
        }
        profile = loadProfile(profile.getString("docId"));
        assertEquals("approved", profile.getString("status"));
        assertEquals("confirmed", docStatus(profile));
    }

    @Test
    public void aStageThatIsNotCurrentCannotBeApproved() throws Exception {
        DynamicEntity profile = requestApproval();
        try {
            ActionDispatcher.execute(new ApproveStage(stagesOf(profile).get(1).getId(), AssigneeGroup.TYPE_USER,
                    user.getId()));
            // Reached only if the approval did not throw. In the catch, the profile must still be
            // pending, so the failed call changed nothing.
            fail("approved a stage that is not current");
        } catch (ActionException e) {
            assertEquals("pending", loadProfile(profile.getString("docId")).getString("status"));
        }
    }

    /** The seq and status of the current stage of the document's profile, e.g. "2 pending". */
    private static String currentStage(DynamicEntity profile) throws Exception {
        // Reloads the profile on every call, so the result reflects decisions made after the given
        // profile was read; returns null when no stage is current.
        for (DynamicEntity stage : stagesOf(loadProfile(profile.getString("docId")))) {
            if (stage.getBoolean("currentStage", false)) {
                return stage.getLong("seq") + " " + stage.getString("status");
            }
        }
        return null;
    }

    @Test
    public void stagesOfOneApprovalTypeAreApprovedAndRejectedTogether() throws Exception {
        // Two documents with the same name each get their own profile from the batch template.
        DynamicEntity first = requestApproval(BATCH_DOC);
        DynamicEntity second = requestApproval(BATCH_DOC);
        List<String> firstStages = Arrays.asList(stagesOf(first).get(0).getId(), stagesOf(second).get(0).getId());

        BatchValidateApprovalStages validate = new BatchValidateApprovalStages(firstStages,
                BatchValidateApprovalStages.DECISION_APPROVE);
        ActionDispatcher.execute(validate);
        // Validation before deciding expects "0". The batch approve that follows also expects "0"
        // and moves both profiles to stage 2, still pending.
        assertEquals("0", validate.getResultValue("RETURN_CODE"));
        BatchApproveStages approve = new BatchApproveStages(firstStages);
        approve.setComment("fine");
        ActionDispatcher.execute(approve);
        assertEquals("0", approve.getResultValue("RETURN_CODE"));
        assertEquals("2 pending", currentStage(first));
        assertEquals("2 pending", currentStage(second));

        List<String> secondStages = Arrays.asList(stagesOf(first).get(1).getId(), stagesOf(second).get(1).getId());
        validate = new BatchValidateApprovalStages(secondStages, BatchValidateApprovalStages.DECISION_REJECT);
        ActionDispatcher.execute(validate);
        assertEquals("0", validate.getResultValue("RETURN_CODE"));
        // Validating a reject also reports the template's reason code, which is then passed to
        // BatchRejectStages.
        assertEquals("quality", validate.getResultValue("REJECT_CODE_USED"));
        ActionDispatcher.execute(new BatchRejectStages(secondStages, "quality"));
        // The batch reject returns both profiles to stage 1, still pending.
        assertEquals("1 pending", currentStage(first));
        assertEquals("1 pending", currentStage(second));
    }

    @Test
    public void aBatchReportsAStageThatIsNotCurrent() throws Exception {
        DynamicEntity profile = requestApproval(BATCH_DOC);
        List<String> secondStage = Arrays.asList(stagesOf(profile).get(1).getId());

        BatchApproveStages approve = new BatchApproveStages(secondStage);
        ActionDispatcher.execute(approve);
        // Batch approve reports the stage that is not current through RETURN_CODE and STAGE_IDS
        // instead of throwing.
        assertEquals("5", approve.getResultValue("RETURN_CODE"));
        assertEquals(secondStage, approve.getResultValue("STAGE_IDS"));
        try {
            ActionDispatcher.execute(new BatchRejectStages(secondStage, "quality"));
            fail("rejected a stage that is not current");
        } catch (ActionException e) {
            // Batch reject throws for the same stage, and in both cases stage 1 stays current and
            // pending.
            assertEquals("1 pending", currentStage(profile));
        }
    }

    @Test
    public void stagesOfDifferentApprovalTypesOrReasonCodesAreNotDecidedTogether() throws Exception {
        DynamicEntity batch = requestApproval(BATCH_DOC);
        DynamicEntity other = requestApproval(OTHER_TYPE_DOC);
        // The first stages of two profiles whose templates differ in approval type and reason
        // code.
        List<String> stageIds = Arrays.asList(stagesOf(batch).get(0).getId(), stagesOf(other).get(0).getId());

        BatchValidateApprovalStages validate = new BatchValidateApprovalStages(stageIds,
                BatchValidateApprovalStages.DECISION_REJECT);
        ActionDispatcher.execute(validate);
        assertEquals("4", validate.getResultValue("RETURN_CODE"));
        BatchApproveStages approve = new BatchApproveStages(stageIds);
        ActionDispatcher.execute(approve);
        // Validate and batch approve give different return codes for this pair, and neither moves
        // either profile off stage 1.
        assertEquals("2", approve.getResultValue("RETURN_CODE"));
        assertEquals("1 pending", currentStage(batch));
        assertEquals("1 pending", currentStage(other));
    }
}
