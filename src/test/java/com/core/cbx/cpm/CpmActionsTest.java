package com.core.cbx.cpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.InitializeCpm;
import com.core.cbx.action.actionContext.IsCpmDocAssigned;
import com.core.cbx.action.actionContext.ListCpmDocTasks;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.RecalculateCpmPlanDate;
import com.core.cbx.action.actionContext.SaveCpmTask;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A task plan is made for a document from a dynamic CPM template, its task is listed and decided,
 * and its plan dates follow the document's anchor date.
 */
public class CpmActionsTest {

    private static final String PASSWORD = "cpm-test-password";

    private static DynamicEntity approved;
    private static String templateId;

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        ActionDispatcher.execute(new Login("system", PASSWORD));

        DynamicEntity open = codelist("new");
        approved = codelist("approved");

        DynamicEntity taskTempl = DynamicEntityModel.createDynamicEntity("CpmTaskTempl");
        taskTempl.put("taskId", "cpm-test-sample");
        taskTempl.put("taskName", "Send sample");
        DynamicEntityModel.saveEntity(taskTempl);

        DynamicEntity templTask = DynamicEntityModel.createDynamicEntity("CpmTemplTask");
        templTask.put("taskTemplId", taskTempl.getId());
        templTask.put("sequence", 1L);
        templTask.put("isDisabled", false);
        templTask.put("offset", 2L);
        templTask.put("duration", 3L);
        templTask.put("defaultStatus", open);
        DynamicEntity templ = DynamicEntityModel.createDynamicEntity("CpmTempl");
        templ.put("name", "cpm-test-template");
        templ.put("applyModule", "sampleDoc");
        templ.put("applyLevel", "entity");
        templ.put("cpmTemplType", 2L);
        templ.put("anchorDateFieldId", "entity.shipDate");
        templ.put("docStatus", "active");
        templ.put("isLatest", true);
        templ.put("cpmTemplTasks", new ArrayList<DynamicEntity>(Collections.singletonList(templTask)));
        DynamicEntityModel.saveEntity(templ);
        templateId = templ.getId();
    }

    @AfterClass
    public static void tearDown() {
        AuthenticationUtil.logout();
    }

    private static DynamicEntity codelist(String code) throws Exception {
        DynamicEntity item = DynamicEntityModel.createDynamicEntity("Codelist");
        item.put("code", code);
        item.put("name", code);
        DynamicEntityModel.saveEntity(item);
        return item;
    }

    @SuppressWarnings("unchecked")
    private static DynamicEntity onlyTask(DynamicEntity doc) throws Exception {
        ListCpmDocTasks list = new ListCpmDocTasks(doc, null);
        ActionDispatcher.execute(list);
        Map<String, List<DynamicEntity>> tasks = (Map<String, List<DynamicEntity>>) list.getResultValue("result");
        assertEquals(1, tasks.size());
        assertEquals(1, tasks.get(doc.getId()).size());
        return DynamicEntityModel.getFullEntity("CpmTask", tasks.get(doc.getId()).get(0).getId());
    }

    @Test
    public void aPlanFromATemplateIsDecidedAndFollowsItsAnchorDate() throws Exception {
        DateTime shipDate = new DateTime(2030, 1, 10, 0, 0, 0, 0);
        DynamicEntity doc = DynamicEntityModel.createDynamicEntity("SampleDoc");
        doc.put("name", "cpm-test-doc");
        doc.put("shipDate", shipDate);
        DynamicEntityModel.saveEntity(doc);

        InitializeCpm init = new InitializeCpm(doc, templateId);
        ActionDispatcher.execute(init);
        assertEquals(1, ((List<?>) init.getResultValue("result")).size());
        IsCpmDocAssigned assigned = new IsCpmDocAssigned("sampleDoc", doc.getId());
        ActionDispatcher.execute(assigned);
        assertEquals(Boolean.TRUE, assigned.getResultValue("result"));

        DynamicEntity task = onlyTask(doc);
        assertEquals("new", task.getEntity("status").getString("code"));
        assertEquals(2, task.getDateTime("planStart").numDaysFrom(shipDate));
        assertEquals(5, task.getDateTime("planEnd").numDaysFrom(shipDate));

        task.put("status", approved);
        SaveCpmTask save = new SaveCpmTask(task);
        ActionDispatcher.execute(save);
        assertEquals("0", save.getResultValue("RETURN_CODE"));
        task = onlyTask(doc);
        assertEquals("approved", task.getEntity("status").getString("code"));
        assertNotNull(task.getDateTime("actualEnd"));

        doc = DynamicEntityModel.getFullEntity("SampleDoc", doc.getId());
        doc.put("shipDate", shipDate.plusDays(10));
        DynamicEntityModel.saveEntity(doc);
        ActionDispatcher.execute(new RecalculateCpmPlanDate(doc, Collections.singletonList(doc)));
        task = onlyTask(doc);
        assertEquals(12, task.getDateTime("planStart").numDaysFrom(shipDate));
        assertEquals(15, task.getDateTime("planEnd").numDaysFrom(shipDate));
    }
}
