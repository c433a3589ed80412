package com.core.cbx.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.ApproveStage;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A document matched by an approval template is requested for approval on save-and-confirm, and its
 * approval profile is decided stage by stage through the approval actions.
 */
public class ApprovalActionsTest {

    private static final String PASSWORD = "approval-test-password";
    private static final String DOC_NAME = "aprv-test-doc";

    private static DynamicEntity user;

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        ActionDispatcher.execute(new Login("system", PASSWORD));
        user = DynamicEntityModel.findUniqueEntityBy("User", "loginId", "system", false);

        DynamicEntity condition = DynamicEntityModel.createDynamicEntity("Condition");
        condition.put("name", "aprv-test-condition");
        condition.put("expression", "entity.name = '" + DOC_NAME + "'");
        DynamicEntityModel.saveEntity(condition);

        DynamicEntity templ = DynamicEntityModel.createDynamicEntity("AprvTempl");
        templ.put("name", "aprv-test-template");
        templ.put("applyModule", "sampleDoc");
        templ.put("domainId", AuthenticationUtil.getUser().getDomainId());
        templ.put("isLatest", true);
        templ.put("docStatus", "active");
        templ.put("rejectReturnStageSeq", 1L);
        List<DynamicEntity> stages = new ArrayList<DynamicEntity>();
        stages.add(templStage(1L, "check"));
        stages.add(templStage(2L, "sign off"));
        templ.put("stages", stages);
        DynamicEntity rule = DynamicEntityModel.createDynamicEntity("AprvTemplMatchRule");
        rule.put("condition", condition);
        templ.put("matchRules", Collections.singletonList(rule));
        DynamicEntityModel.saveEntity(templ);
    }

    @AfterClass
    public static void tearDown() {
        AuthenticationUtil.logout();
    }

    private static DynamicEntity templStage(long seq, String name) throws Exception {
        DynamicEntity assignee = DynamicEntityModel.createDynamicEntity("SelectionField");
        assignee.put("fieldId", "assigneeGroups");
        assignee.put("ref", user);
        assignee.put("refEntity", "User");
        DynamicEntity stage = DynamicEntityModel.createDynamicEntity("AprvTemplStage");
        stage.put("seq", seq);
        stage.put("name", name);
        stage.put("minApproved", 1L);
        stage.put("assigneeGroups", new ArrayList<DynamicEntity>(Collections.singletonList(assignee)));
        return stage;
    }

    /**
     * Saves a new document waiting for approval and requests approval with the one template that
     * matches it, as SaveAndConfirmAction does; returns its pending profile.
     */
    private static DynamicEntity requestApproval() throws Exception {
        DynamicEntity doc = DynamicEntityModel.createDynamicEntity("SampleDoc");
        doc.put("name", DOC_NAME);
        doc.put("editingStatus", "pending");
        DynamicEntityModel.saveEntity(doc);
        List<DynamicEntity> templates = ApprovalUtil.findMatchedTemplates(doc);
        assertEquals(1, templates.size());
        ApprovalProcessor.requestForApproval(doc, templates.get(0).getId());
        return loadProfile(doc.getId());
    }

    @SuppressWarnings("unchecked")
    private static DynamicEntity loadProfile(String docId) throws Exception {
        LoadAprvProfile load = new LoadAprvProfile(docId, "SampleDoc");
        ActionDispatcher.execute(load);
        List<DynamicEntity> profiles = (List<DynamicEntity>) load.getResultValue("resultSet");
        assertEquals(1, profiles.size());
        return profiles.get(0);
    }

    private static List<DynamicEntity> stagesOf(DynamicEntity profile) {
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
        return DynamicEntityModel.getFullEntity("SampleDoc", profile.getString("docId")).getString("editingStatus");
    }

    @SuppressWarnings("unchecked")
    @Test
    public void approvingEveryStageConfirmsTheDocument() throws Exception {
        DynamicEntity profile = requestApproval();
        List<DynamicEntity> stages = stagesOf(profile);

        ListAvailableStageAssigneeGroup list = new ListAvailableStageAssigneeGroup(profile.getId());
        ActionDispatcher.execute(list);
        List<DynamicEntity> groups = (List<DynamicEntity>) list.getResultValue("RESULT_SET");
        assertEquals(1, groups.size());
        assertEquals(stages.get(0).getId(), groups.get(0).getString("stageId"));

        ActionDispatcher.execute(new ApproveStage(stages.get(0).getId(), AssigneeGroup.TYPE_USER, user.getId()));
        profile = loadProfile(profile.getString("docId"));
        assertEquals("pending", profile.getString("status"));
        assertTrue(stagesOf(profile).get(1).getBoolean("currentStage", false));

        ActionDispatcher.execute(new ApproveStage(stages.get(1).getId(), AssigneeGroup.TYPE_USER, user.getId()));
        profile = loadProfile(profile.getString("docId"));
        assertEquals("approved", profile.getString("status"));
        assertEquals("confirmed", docStatus(profile));
    }

    @Test
    public void aRejectionReturnsToTheFirstStageAndThenToDraft() throws Exception {
        DynamicEntity profile = requestApproval();
        List<DynamicEntity> stages = stagesOf(profile);
        ActionDispatcher.execute(new ApproveStage(stages.get(0).getId(), AssigneeGroup.TYPE_USER, user.getId()));

        ActionDispatcher.execute(new RejectStage(stages.get(1).getId(), AssigneeGroup.TYPE_USER, user.getId(), "price"));
        profile = loadProfile(profile.getString("docId"));
        assertEquals("pending", profile.getString("status"));
        assertTrue(stagesOf(profile).get(0).getBoolean("currentStage", false));
        assertFalse(stagesOf(profile).get(1).getBoolean("currentStage", false));

        ActionDispatcher.execute(new RejectStage(stages.get(0).getId(), AssigneeGroup.TYPE_USER, user.getId(), "price"));
        profile = loadProfile(profile.getString("docId"));
        assertEquals("rejected", profile.getString("status"));
        assertEquals("draft", docStatus(profile));
    }

    @Test
    public void aStageThatIsNotCurrentCannotBeApproved() throws Exception {
        DynamicEntity profile = requestApproval();
        try {
            ActionDispatcher.execute(new ApproveStage(stagesOf(profile).get(1).getId(), AssigneeGroup.TYPE_USER,
                    user.getId()));
            fail("approved a stage that is not current");
        } catch (ActionException e) {
            assertEquals("pending", loadProfile(profile.getString("docId")).getString("status"));
        }
    }
}
