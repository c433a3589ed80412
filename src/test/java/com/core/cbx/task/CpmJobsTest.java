package com.core.cbx.task;

import static com.core.cbx.task.JobLaucherTest.count;
import static com.core.cbx.task.JobLaucherTest.runJobLaucher;
import static com.core.cbx.task.JobLaucherTest.saveScheduler;
import static com.core.cbx.task.JobLaucherTest.schedulerRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.InitializeCpm;
import com.core.cbx.action.actionContext.ListCpmDocTasks;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.command.TestBroker;
import com.core.cbx.command.handler.EmailNotificationHandler;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;
import com.core.cbx.task.handler.CpmNotificationHandler;
import com.core.cbx.task.handler.CpmUpdateColorCodeHandler;
import com.core.cbx.task.handler.DailyCpmChangeEventSender;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.hornetq.core.server.embedded.EmbeddedHornetQ;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The CPM jobs, each run by task.JobLaucher as its own process (see JobLaucherTest) on task plans
 * made here through the actions: due notifications reach the inbox and, through the broker and the
 * command listener of db/data.sql, the mail server; tasks get their colour codes; daily CPM change
 * events are sent.
 */
public class CpmJobsTest {

    /**
     * The toEmail of the due profile; the first mail received must be addressed to it.
     */
    private static final String MAIL = "cj.due@mail.test";

    private static GreenMail mailServer;

    private static EmbeddedHornetQ broker;

    @BeforeClass
    public static void setUp() throws Exception {
        JobLaucherTest.setUp();
        // The due notification's mail is expected on this SMTP port on the loopback address.
        mailServer = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mailServer.start();
        // Listens for mail commands and for the "event" commands that the daily event test counts
        // in CNT_COMMAND_LOG.
        broker = TestBroker.startListener(EmailNotificationHandler.COMMAND_TYPE, "event");
        // The actions below run as this user, who is also the inbox recipient of the due profile.
        ActionDispatcher.execute(new Login("system", JobLaucherTest.PASSWORD));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // the templates of the plans are this test's own: none is left active for later tests
        LoginTestSupport.delete("CpmTempl", Restriction.like("name", "cj%"));
        AuthenticationUtil.logout();
        TestBroker.stopListener(broker);
        // Null when setUp failed before the mail server was made.
        if (mailServer != null) {
            mailServer.stop();
        }
        JobLaucherTest.tearDown();
    }

    @Test
    public void aTaskDueTodayIsNotifiedOnceItsDomainIsGiven() throws Exception {
        DynamicEntity profile = DynamicEntityModel.createDynamicEntity("NotificationProfile");
        profile.put("profileName", "cjTaskDue");
        profile.put("subject", "Task ${doc.taskName} of ${relatedDoc.name} is due");
        profile.put("content", "due");
        profile.put("inboxEnabled", Boolean.TRUE);
        profile.put("emailEnabled", Boolean.TRUE);
        profile.put("toEmail", MAIL);
        profile.put("userRecipients", selections(AuthenticationUtil.getUser().getUserEntity()));
        DynamicEntityModel.saveEntity(profile);
        DynamicEntity templ = template("cjDueTempl");
        templ.put("isDueNotify", Boolean.TRUE);
        templ.put("dueNotifyProfiles", selections(profile));
        DynamicEntityModel.saveEntity(templ);
        String due = plannedTask(templ, "cjDueDoc", DateTime.now());
        String notifiedToday = plannedTask(templ, "cjNotifiedDoc", DateTime.now());
        // Marked as sent today, so the job must pass this task over.
        update("UPDATE CNT_CPM_TASK SET NOTIFICATION_SENT_ON = SYSDATE WHERE ID = ?", notifiedToday);
        String notDue = plannedTask(templ, "cjNotDueDoc", DateTime.now().plusDays(1));
        saveScheduler("cjDueNotify", CpmNotificationHandler.class, "inactive");

        // Without a domain argument the run fails and notifies nothing; the same scheduler then
        // completes with "/".
        runJobLaucher("cjDueNotify", 0);
        assertEquals("failed", schedulerRun("cjDueNotify")[1]);
        assertEquals(0, count("SELECT COUNT(*) FROM CNT_NOTIFICATION WHERE REF_DOC_ID = ?", due));

        runJobLaucher("cjDueNotify", 0, "/");
        assertEquals("complete", schedulerRun("cjDueNotify")[1]);
        assertEquals(1, count("SELECT COUNT(*) FROM CNT_NOTIFICATION N JOIN CNT_NOTIFICATION_TO_USER U"
                + " ON U.PARENT_ID = N.ID AND U.USER_ID = (SELECT ID FROM CNT_USER WHERE LOGIN_ID = 'system')"
                + " WHERE N.INBOX_ENABLED = 1 AND N.REF_DOC_ID = ?", due));
        // The notified task is stamped today, the same mark that makes the job skip notifiedToday.
        assertEquals(1, count("SELECT COUNT(*) FROM CNT_CPM_TASK WHERE NOTIFICATION_SENT_ON >= TRUNC(SYSDATE) AND ID = ?",
                due));
        // The mail goes through the broker and the listener asynchronously, so this waits up to 30
        // s for one message.
        assertTrue(mailServer.waitForIncomingEmail(30000, 1));
        MimeMessage mail = mailServer.getReceivedMessages()[0];
        // taskName is "Send" from template() and relatedDoc.name is the document's name.
        assertEquals("Task Send of cjDueDoc is due", mail.getSubject());
        assertEquals(MAIL, mail.getAllRecipients()[0].toString());
        for (String task : Arrays.asList(notifiedToday, notDue)) {
            assertEquals(0, count("SELECT COUNT(*) FROM CNT_NOTIFICATION WHERE REF_DOC_ID = ?", task));
        }
    }

    @Test
    public void openTasksGetTheColourOfTheirPlanEndOrNoneWhenTheDueSoonSettingIsNoNumber() throws Exception {
        DynamicEntity templ = template("cjColourTempl");
        DynamicEntityModel.saveEntity(templ);
        String late = plannedTask(templ, "cjLateDoc", DateTime.now().minusDays(1));
        String dueSoon = plannedTask(templ, "cjDueSoonDoc", DateTime.now().plusDays(5));
        String toDo = plannedTask(templ, "cjToDoDoc", DateTime.now().plusDays(6));
        // Ends on the same day as late, but its ACTUAL_END set below keeps it at none.
        String ended = plannedTask(templ, "cjEndedDoc", DateTime.now().minusDays(1));
        update("UPDATE CNT_CPM_TASK SET COLOR_CODE = 'none', ACTUAL_END = SYSDATE WHERE ID = ?", ended);
        // Every task starts at none, so each colour asserted later is one the job wrote.
        for (String task : Arrays.asList(late, dueSoon, toDo)) {
            update("UPDATE CNT_CPM_TASK SET COLOR_CODE = 'none' WHERE ID = ?", task);
        }
        saveScheduler("cjColourCode", CpmUpdateColorCodeHandler.class, "inactive");
        // A due-soon setting that is no number makes the run fail, leaving late at none.
        update("INSERT INTO CNT_DOMAIN_ATTRIBUTE (ID, DOMAIN_ID, KEY, VALUE) VALUES ('cjDueSoonDays', '/', 'cpm.duesoon.days', ?)",
                "five");
        try {
            runJobLaucher("cjColourCode", 0);
            assertEquals("failed", schedulerRun("cjColourCode")[1]);
            assertEquals("none", colour(late));

            update("UPDATE CNT_DOMAIN_ATTRIBUTE SET VALUE = '5' WHERE ID = ?", "cjDueSoonDays");
            runJobLaucher("cjColourCode", 0);
        } finally {
            // Removed even on failure, so later tests never see this domain setting.
            update("DELETE FROM CNT_DOMAIN_ATTRIBUTE WHERE ID = ?", "cjDueSoonDays");
        }
        assertEquals("complete", schedulerRun("cjColourCode")[1]);
        assertEquals("late", colour(late));
        assertEquals("duesoon", colour(dueSoon));
        assertEquals("todo", colour(toDo));
        assertEquals("none", colour(ended));
    }

    @Test
    public void theDailyEventOfATaskWhosePlanATriggerListensToIsSentOnceADay() throws Exception {
        DynamicEntity templ = template("cjDailyTempl");
        DynamicEntityModel.saveEntity(templ);
        String unsent = plannedTask(templ, "cjUnsentDoc", DateTime.now());
        String sentToday = plannedTask(templ, "cjSentDoc", DateTime.now());
        DynamicEntity unheardTempl = template("cjUnheardTempl");
        DynamicEntityModel.saveEntity(unheardTempl);
        String unheard = plannedTask(unheardTempl, "cjUnheardDoc", DateTime.now());
        String history = "INSERT INTO CNT_CPM_CHANGE_EVENT_SEND_HIST (ID, REVISION, ENTITY_VERSION, DOMAIN_ID, CPM_TASK_ID,"
                + " CREATED_ON) VALUES ";
        // A history row of today: the task must not be sent again, so its count today stays 1.
        update(history + "('cjSentToday', 1, 1, '/', ?, SYSDATE)", sentToday);
        // An 8-day-old row of the same task, which the run must delete.
        update(history + "('cjSentLastWeek', 1, 1, '/', ?, SYSDATE - 8)", sentToday);
        DynamicEntity listener = DynamicEntityModel.createDynamicEntity("TriggerListener");
        listener.put("domainId", "/");
        listener.put("eventType", 4L);
        // Only cjDailyTempl is listened to, so the task of cjUnheardTempl gets no event.
        listener.put("cpmTmplId", templ);
        DynamicEntity trigger = DynamicEntityModel.createDynamicEntity("Trigger");
        trigger.put("domainId", "/");
        trigger.put("name", "cjDailyTrigger");
        trigger.put("docStatus", "active");
        trigger.put("listeners", new ArrayList<DynamicEntity>(Arrays.asList(listener)));
        DynamicEntityModel.saveEntity(trigger);
        saveScheduler("cjDailyEvent", DailyCpmChangeEventSender.class, "inactive");
        try {
            runJobLaucher("cjDailyEvent", 0);
        } finally {
            // Deleted even on failure, so no active trigger is left for later tests.
            DynamicEntityModel.deleteEntity(trigger);
        }

        assertEquals("complete", schedulerRun("cjDailyEvent")[1]);
        // the router logs each event command it passes on, naming the plan's template
        assertEquals(1, awaitCount(1, "SELECT COUNT(*) FROM CNT_COMMAND_LOG WHERE COMMAND_TYPE = 'event' AND REFERENCE = ?",
                templ.getId()));
        String sent = "SELECT COUNT(*) FROM CNT_CPM_CHANGE_EVENT_SEND_HIST WHERE CREATED_ON >= TRUNC(SYSDATE) AND CPM_TASK_ID = ?";
        assertEquals(1, count(sent, unsent));
        assertEquals(1, count(sent, sentToday));
        assertEquals(0, count(sent, unheard));
        assertEquals(0, count("SELECT COUNT(*) FROM CNT_CPM_CHANGE_EVENT_SEND_HIST WHERE ID = ?", "cjSentLastWeek"));
    }

    /** A template of one task planned on its document's ship date, not yet saved. */
    private static DynamicEntity template(String name) throws Exception {
        // Saved first because the template task refers to its id; the CpmTempl itself is left
        // unsaved so callers can add fields.
        DynamicEntity taskTempl = DynamicEntityModel.createDynamicEntity("CpmTaskTempl");
        taskTempl.put("taskId", name);
        taskTempl.put("taskName", "Send");
        DynamicEntityModel.saveEntity(taskTempl);
        DynamicEntity templTask = DynamicEntityModel.createDynamicEntity("CpmTemplTask");
        templTask.put("taskTemplId", taskTempl.getId());
        templTask.put("sequence", 1L);
        templTask.put("isDisabled", Boolean.FALSE);
        // Offset and duration of 0 plan the task on the anchor date: a ship date tomorrow gives a
        // task ending tomorrow.
        templTask.put("offset", 0L);
        templTask.put("duration", 0L);
        DynamicEntity templ = DynamicEntityModel.createDynamicEntity("CpmTempl");
        templ.put("name", name);
        templ.put("applyModule", "sampleDoc");
        templ.put("applyLevel", "entity");
        templ.put("cpmTemplType", 2L);
        templ.put("anchorDateFieldId", "entity.shipDate");
        templ.put("docStatus", "active");
        templ.put("isLatest", Boolean.TRUE);
        templ.put("cpmTemplTasks", new ArrayList<DynamicEntity>(Arrays.asList(templTask)));
        return templ;
    }

    /** The id of the one task of the plan made from the template for a new document shipped then. */
    @SuppressWarnings("unchecked")
    private static String plannedTask(DynamicEntity templ, String name, DateTime shipDate) throws Exception {
        DynamicEntity doc = DynamicEntityModel.createDynamicEntity("SampleDoc");
        doc.put("name", name);
        doc.put("shipDate", shipDate);
        DynamicEntityModel.saveEntity(doc);
        // Builds the plan from the template, then lists its tasks in a map keyed by document id;
        // the template has one task, hence get(0).
        ActionDispatcher.execute(new InitializeCpm(doc, templ.getId()));
        ListCpmDocTasks list = new ListCpmDocTasks(doc, null);
        ActionDispatcher.execute(list);
        return ((Map<String, List<DynamicEntity>>) list.getResultValue("result")).get(doc.getId()).get(0).getId();
    }

    /**
     * Wraps the reference as a one-item selection list, as the recipient and profile fields take
     * it.
     */
    private static List<DynamicEntity> selections(DynamicEntity ref) throws Exception {
        DynamicEntity selection = DynamicEntityModel.createDynamicEntity("SelectionField");
        selection.put("ref", ref);
        selection.put("refEntity", ref.getEntityName());
        return new ArrayList<DynamicEntity>(Arrays.asList(selection));
    }

    /**
     * Reads the in-memory database directly, which is the one the launched process writes through
     * the TCP server.
     */
    private static String colour(String taskId) throws Exception {
        Connection conn = DriverManager.getConnection(JobLaucherTest.URL, "sa", "");
        try {
            PreparedStatement stmt = conn.prepareStatement("SELECT COLOR_CODE FROM CNT_CPM_TASK WHERE ID = ?");
            stmt.setString(1, taskId);
            ResultSet rs = stmt.executeQuery();
            // Fails on a task id with no row.
            assertTrue(rs.next());
            return rs.getString(1);
        } finally {
            conn.close();
        }
    }

    private static void update(String sql, String value) throws Exception {
        Connection conn = DriverManager.getConnection(JobLaucherTest.URL, "sa", "");
        try {
            PreparedStatement stmt = conn.prepareStatement(sql);
            stmt.setString(1, value);
            stmt.executeUpdate();
        } finally {
            conn.close();
        }
    }

    /** The count of the query, waiting up to 30 s for it to reach the expected one. */
    private static int awaitCount(int expected, String sql, String value) throws Exception {
        int count = count(sql, value);
        // 300 waits of 100 ms give 30 s; the last count is returned even if never reached, so the
        // caller's assertion shows it.
        for (int i = 0; i < 300 && count != expected; i++) {
            Thread.sleep(100);
            count = count(sql, value);
        }
        return count;
    }
}
