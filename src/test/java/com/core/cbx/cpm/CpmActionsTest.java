/*
 * Tests the CPM actions end to end against a booted environment, each run through ActionDispatcher
 * and read back with getResultValue. setUp logs in as "system", saves the "new" and "approved"
 * codelist items and one task template, then saves a template built from them. The statics it
 * fills are shared by every test. The tests create their own SampleDoc entities, build a plan on
 * each with InitializeCpm, then list, save, recalculate, batch update or rebuild it. onlyTask
 * checks that a document's plan holds exactly one task and reloads that task from storage.
 */
package com.core.cbx.cpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.BatchUpdateCpmStatus;
import com.core.cbx.action.actionContext.FindCpmAppliedLevel;
import com.core.cbx.action.actionContext.GetAvailableCpmTaskTemplate;
import com.core.cbx.action.actionContext.InitializeCpm;
import com.core.cbx.action.actionContext.IsCpmDocAssigned;
import com.core.cbx.action.actionContext.ListCpmDocTaskSummary;
import com.core.cbx.action.actionContext.ListCpmDocTasks;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.ListAvailableCpmTemplates;
import com.core.cbx.action.actionContext.ReInitializeCpm;
import com.core.cbx.action.actionContext.RecalculateCpmPlanDate;
import com.core.cbx.action.actionContext.RefreshCpmTemplate;
import com.core.cbx.action.actionContext.RetrieveCpmTaskInfo;
import com.core.cbx.action.actionContext.SaveCpmTask;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;
import com.core.cbx.validation.entity.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A task plan is made for a document from a dynamic CPM template, its task is listed and decided,
 * and its plan dates follow the document's anchor date; a plan is also chosen from the listed
 * templates, updated in batch and rebuilt from its template.
 */
public class CpmActionsTest {

    /**
     * Set as the plain password of "system" in setUp before Login runs, so the login checks
     * against this value.
     */
    private static final String PASSWORD = "cpm-test-password";

    /**
     * Codelist item with code "approved", which the first test puts as the task's status before
     * SaveCpmTask.
     */
    private static DynamicEntity approved;
    /**
     * Id of the template with no match rule. The first test and the summary test build plans from
     * it.
     */
    private static String templateId;
    /**
     * Id of the single task template that every template from saveTemplate points at. The batch
     * update and GetAvailableCpmTaskTemplate are checked against it.
     */
    private static String taskTemplId;

    @BeforeClass
    public static void setUp() throws Exception {
        // boot has to run before the password is set and before Login, since both need the booted
        // environment.
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        // Runs every later action as "system". The login also fixes the domain that statusBook
        // reads, and tearDown ends the session.
        ActionDispatcher.execute(new Login("system", PASSWORD));

        // Becomes the default status of the template task, which is why a freshly built task is
        // expected to have status code "new".
        DynamicEntity open = codelist("new");
        approved = codelist("approved");

        DynamicEntity taskTempl = DynamicEntityModel.createDynamicEntity("CpmTaskTempl");
        taskTempl.put("taskId", "cpm-test-sample");
        taskTempl.put("taskName", "Send sample");
        // Saved before any template, because saveTemplate needs its id for the template task.
        DynamicEntityModel.saveEntity(taskTempl);
        taskTemplId = taskTempl.getId();

        // Has no match rule, since the condition is null.
        templateId = saveTemplate("cpm-test-template", open, null);
    }

    /** Saves a template of the one task, with a match rule of the given condition when not null. */
    private static String saveTemplate(String name, DynamicEntity defaultStatus, DynamicEntity condition)
            throws Exception {
        DynamicEntity templTask = DynamicEntityModel.createDynamicEntity("CpmTemplTask");
        templTask.put("taskTemplId", taskTemplId);
        templTask.put("sequence", 1L);
        templTask.put("isDisabled", false);
        // Offset 2 and duration 3 give the plan dates the first test expects: planStart is 2 days
        // after the anchor date and planEnd is 2 + 3 = 5 days after it.
        templTask.put("offset", 2L);
        templTask.put("duration", 3L);
        templTask.put("defaultStatus", defaultStatus);
        DynamicEntity templ = DynamicEntityModel.createDynamicEntity("CpmTempl");
        templ.put("name", name);
        templ.put("applyModule", "sampleDoc");
        templ.put("applyLevel", "entity");
        templ.put("cpmTemplType", 2L);
        // Plan dates are counted from the document's shipDate field. This is why moving shipDate
        // and recalculating shifts them.
        templ.put("anchorDateFieldId", "entity.shipDate");
        templ.put("docStatus", "active");
        templ.put("isLatest", true);
        // The single task is copied into an ArrayList, so the entity holds a modifiable list
        // rather than the immutable singleton.
        templ.put("cpmTemplTasks", new ArrayList<DynamicEntity>(Collections.singletonList(templTask)));
        // Only the maintenance test passes a condition, which makes its template a match for its
        // own document.
        if (condition != null) {
            DynamicEntity rule = DynamicEntityModel.createDynamicEntity("CpmTemplMatchRule");
            rule.put("conditionId", condition.getId());
            rule.put("priority", 5L);
            templ.put("cpmTemplMatchRules", new ArrayList<DynamicEntity>(Collections.singletonList(rule)));
        }
        DynamicEntityModel.saveEntity(templ);
        return templ.getId();
    }

    @AfterClass
    public static void tearDown() {
        // Ends the session opened by Login in setUp.
        AuthenticationUtil.logout();
    }

    /**
     * Each call saves a distinct item, even for a code already used. The maintenance test
     * therefore gets its own "new" item.
     */
    private static DynamicEntity codelist(String code) throws Exception {
        DynamicEntity item = DynamicEntityModel.createDynamicEntity("Codelist");
        item.put("code", code);
        item.put("name", code);
        DynamicEntityModel.saveEntity(item);
        return item;
    }

    @SuppressWarnings("unchecked")
    private static DynamicEntity onlyTask(DynamicEntity doc) throws Exception {
        // Lists the tasks keyed by document id. The null second argument is passed as is.
        ListCpmDocTasks list = new ListCpmDocTasks(doc, null);
        ActionDispatcher.execute(list);
        Map<String, List<DynamicEntity>> tasks = (Map<String, List<DynamicEntity>>) list.getResultValue("result");
        // Exactly one document key and one task under it. A second plan or task on the document
        // fails here.
        assertEquals(1, tasks.size());
        assertEquals(1, tasks.get(doc.getId()).size());
        // Reloads the full CpmTask, so its status entity and dates come from the stored state
        // rather than from the list row.
        return DynamicEntityModel.getFullEntity("CpmTask", tasks.get(doc.getId()).get(0).getId());
    }

    @Test
    public void aPlanFromATemplateIsDecidedAndFollowsItsAnchorDate() throws Exception {
        // Anchor date 10 Jan 2030, so the plan should run from 12 Jan to 15 Jan.
        DateTime shipDate = new DateTime(2030, 1, 10, 0, 0, 0, 0);
        DynamicEntity doc = DynamicEntityModel.createDynamicEntity("SampleDoc");
        doc.put("name", "cpm-test-doc");
        doc.put("shipDate", shipDate);
        DynamicEntityModel.saveEntity(doc);

        InitializeCpm init = new InitializeCpm(doc, templateId);
        ActionDispatcher.execute(init);
        // One plan is expected from the single template applied to the single document.
        assertEquals(1, ((List<?>) init.getResultValue("result")).size());
        // Looked up by the module name "sampleDoc", which matches the template's applyModule.
        IsCpmDocAssigned assigned = new IsCpmDocAssigned("sampleDoc", doc.getId());
        ActionDispatcher.execute(assigned);
        assertEquals(Boolean.TRUE, assigned.getResultValue("result"));

        DynamicEntity task = onlyTask(doc);
        assertEquals("new", task.getEntity("status").getString("code"));
        assertEquals("todo", task.getString("colorCode"));
        // planStart is 2 days after the ship date (offset 2). planEnd is 5 days after it (offset 2
        // plus duration 3).
        assertEquals(2, shipDate.numDaysFrom(task.getDateTime("planStart")));
        assertEquals(5, shipDate.numDaysFrom(task.getDateTime("planEnd")));

        task.put("status", approved);
        SaveCpmTask save = new SaveCpmTask(task);
        ActionDispatcher.execute(save);
        // RETURN_CODE is compared as the string "0".
        assertEquals("0", save.getResultValue("RETURN_CODE"));
        task = onlyTask(doc);
        assertEquals("approved", task.getEntity("status").getString("code"));
        // The save has to set an actual end once the task is approved.
        assertNotNull(task.getDateTime("actualEnd"));

        // Reloaded so the change to shipDate is saved on top of the stored document.
        doc = DynamicEntityModel.getFullEntity("SampleDoc", doc.getId());
        doc.put("shipDate", shipDate.plusDays(10));
        DynamicEntityModel.saveEntity(doc);
        // After the ship date moves 10 days to 20 Jan, the plan dates are recomputed. Counted from
        // the old date they become 12 and 15 days.
        ActionDispatcher.execute(new RecalculateCpmPlanDate(doc, Collections.singletonList(doc)));
        task = onlyTask(doc);
        assertEquals(12, shipDate.numDaysFrom(task.getDateTime("planStart")));
        assertEquals(15, shipDate.numDaysFrom(task.getDateTime("planEnd")));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aPlanIsListedUpdatedInBatchAndRebuiltFromItsTemplate() throws Exception {
        DynamicEntity doc = DynamicEntityModel.createDynamicEntity("SampleDoc");
        doc.put("name", "cpm-maint-doc");
        doc.put("shipDate", new DateTime(2030, 3, 1, 0, 0, 0, 0));
        DynamicEntityModel.saveEntity(doc);
        DynamicEntity condition = DynamicEntityModel.createDynamicEntity("Condition");
        condition.put("name", "cpm-maint-condition");
        // The expression names this document only, so the template's match rule applies to it.
        condition.put("expression", "entity.name = 'cpm-maint-doc'");
        DynamicEntityModel.saveEntity(condition);
        String matchingTemplateId = saveTemplate("cpm-maint-template", codelist("new"), condition);

        ListAvailableCpmTemplates list = new ListAvailableCpmTemplates(doc, "entity");
        ActionDispatcher.execute(list);
        List<DynamicEntity> templates = (List<DynamicEntity>) list.getResultValue("result");
        // The matching template is expected first in the list for the "entity" level.
        assertEquals(matchingTemplateId, templates.get(0).getId());

        InitializeCpm init = new InitializeCpm(doc, matchingTemplateId);
        ActionDispatcher.execute(init);
        // The first result is the plan document. Its id is the key for RetrieveCpmTaskInfo and
        // GetAvailableCpmTaskTemplate.
        DynamicEntity cpmDoc = ((List<DynamicEntity>) init.getResultValue("result")).get(0);
        FindCpmAppliedLevel level = new FindCpmAppliedLevel(doc);
        ActionDispatcher.execute(level);
        // The applied level read back equals the template's applyLevel.
        assertEquals("entity", level.getResultValue("result"));
        RetrieveCpmTaskInfo retrieve = new RetrieveCpmTaskInfo(new String[] {cpmDoc.getId()});
        ActionDispatcher.execute(retrieve);
        Map<String, List<DynamicEntity>> tasks = (Map<String, List<DynamicEntity>>) retrieve.getResultValue("result");
        assertEquals(1, tasks.get(cpmDoc.getId()).size());
        GetAvailableCpmTaskTemplate available = new GetAvailableCpmTaskTemplate(Collections.singletonList(cpmDoc.getId()));
        ActionDispatcher.execute(available);
        List<DynamicEntity> taskTempls = (List<DynamicEntity>) available.getResultValue("result");
        assertEquals(1, taskTempls.size());
        assertEquals(taskTemplId, taskTempls.get(0).getId());

        // Must be saved before BatchUpdateCpmStatus runs, so the "approved" code exists in the
        // book when the update looks it up.
        statusBook();
        DateTime actualEnd = new DateTime(2030, 3, 5, 0, 0, 0, 0);
        // Targets the one plan document and the one task template. The two null arguments are
        // passed as is, and the new status code is "approved".
        BatchUpdateCpmStatus update = new BatchUpdateCpmStatus("cpmDocView", Collections.singletonList(cpmDoc),
                Collections.singletonList(taskTemplId), null, null, "approved");
        // 5 Mar 2030. The task's actual end must land on this same day (0 days apart).
        update.setActualEnd(actualEnd);
        ActionDispatcher.execute(update);
        // An empty fail list means no plan document was rejected by the update.
        assertTrue(update.getFailCpmDocs().isEmpty());
        DynamicEntity task = onlyTask(doc);
        assertEquals("approved", task.getEntity("status").getString("code"));
        assertEquals(0, actualEnd.numDaysFrom(task.getDateTime("actualEnd")));

        // Rebuilds the plan from the same template, which gives one plan back.
        ReInitializeCpm reInit = new ReInitializeCpm(doc, matchingTemplateId, Collections.singletonList(doc));
        ActionDispatcher.execute(reInit);
        assertEquals(1, ((List<?>) reInit.getResultValue("result")).size());
        RefreshCpmTemplate refresh = new RefreshCpmTemplate(doc, Collections.singletonList(doc));
        ActionDispatcher.execute(refresh);
        assertEquals(1, ((List<?>) refresh.getResultValue("result")).size());
        // The status set by the batch update must still be "approved" after the plan is rebuilt
        // and its template refreshed.
        assertEquals("approved", onlyTask(doc).getEntity("status").getString("code"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void theTaskSummaryOfADocumentCountsTheTasksOfItsPlanByColour() throws Exception {
        DynamicEntity doc = null;
        // Both documents get a plan from the same template. doc ends on "cpm-summary-doc", and the
        // other plan checks that the summary counts only this document's tasks.
        for (String name : Arrays.asList("cpm-summary-other", "cpm-summary-doc")) {
            doc = DynamicEntityModel.createDynamicEntity("SampleDoc");
            doc.put("name", name);
            doc.put("shipDate", new DateTime(2030, 5, 1, 0, 0, 0, 0));
            DynamicEntityModel.saveEntity(doc);
            ActionDispatcher.execute(new InitializeCpm(doc, templateId));
        }

        ListCpmDocTaskSummary summary = new ListCpmDocTaskSummary(doc);
        ActionDispatcher.execute(summary);
        List<DynamicEntity> rows = (List<DynamicEntity>) summary.getResultValue("result");
        assertEquals(1, rows.size());
        // The single row's colour is the colour of the plan's one task.
        assertEquals(onlyTask(doc).getString("colorCode"), rows.get(0).getString("colorCode"));
        // Compared through Number, since the count's numeric type is not fixed by the test.
        assertEquals(1L, ((Number) rows.get(0).get("taskCount")).longValue());
    }

    /** The task status book in the user's domain, which the batch update takes its status from. */
    private static void statusBook() throws Exception {
        DynamicEntity book = DynamicEntityModel.createDynamicEntity("CodelistBook");
        // Takes the domain of the logged-in user, so this needs the Login from setUp.
        book.put("domainId", AuthenticationUtil.getUserCurrentDomainId());
        book.put("name", "CPM_TASK_STATUS");
        book.put("version", 1L);
        book.put("isLatest", Boolean.TRUE);
        // Effective from a day back, so the book is already in effect when the update runs.
        book.put("effectiveFrom", DateTime.now().minusDays(1));
        List<DynamicEntity> items = new ArrayList<DynamicEntity>();
        // Holds "approved" for the maintenance test and "rejected" for the rejection test.
        for (String code : Arrays.asList("approved", "rejected")) {
            DynamicEntity item = DynamicEntityModel.createDynamicEntity("Codelist");
            item.put("domainId", AuthenticationUtil.getUserCurrentDomainId());
            item.put("code", code);
            item.put("name", code);
            items.add(item);
        }
        book.put("codelists", items);
        DynamicEntityModel.saveEntity(book);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aBatchRejectionNeedsAReasonAndANewPlanEnd() throws Exception {
        // An empty document list with status "rejected" and no reason or plan end supplied.
        BatchUpdateCpmStatus update = new BatchUpdateCpmStatus("cpmDocView", new ArrayList<DynamicEntity>(),
                Collections.singletonList(taskTemplId), null, null, "rejected");
        try {
            ActionDispatcher.execute(update);
            // Reached only if the action did not throw. The missing reason must stop it.
            fail("rejected without a reason");
        } catch (ActionException e) {
            // Validation errors are still read from the action after it has thrown. The test fixes
            // their count at 3.
            List<ValidationError> errors = (List<ValidationError>) update.getResultValue("validationError");
            assertEquals(3, errors.size());
        }
    }
}
