/*
 * Drives the event path end to end: each test saves a trigger (one listener plus one action) under
 * domain "/", performs a document save through ActionDispatcher, then waits for the asynchronous
 * outcome. That outcome is a Notification, an Event, a changed CpmTask status or a failed
 * TriggerActRecord, polled every 100 ms up to 300 times, or a fixed wait where nothing should
 * appear. The backend boots and the broker listener starts once per class. Each test logs in as
 * system and attaches an appender that gathers WARN-or-higher messages from the event and trigger
 * loggers, which four of the five tests require to stay empty.
 */
package com.core.cbx.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.InitializeCpm;
import com.core.cbx.action.actionContext.ListCpmDocTasks;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.NewDoc;
import com.core.cbx.action.actionContext.SaveCpmTask;
import com.core.cbx.action.actionContext.SaveDoc;
import com.core.cbx.command.TestBroker;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.hornetq.core.server.embedded.EmbeddedHornetQ;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Events of saved documents: the "saveDoc" action event of a lookup book reaches, through a broker
 * (the "JMS Settings" of db/data.sql, localhost:5445) and the command listener of db/data.sql, the
 * CpmEventCommandHandler, which runs the actions of the triggers whose listener matches it.
 */
public class EventTriggerTest {

    /** The same password as the other tests of the backend login (system), which share TaskModel. */
    private static final String PASSWORD = "backend-test-password";

    /**
     * Started in setUp and handed back to TestBroker.stopListener in tearDown; it is static
     * because JUnit's class-level hooks are static.
     */
    private static EmbeddedHornetQ broker;

    /**
     * An instance field, so each test starts with an empty list, since JUnit 4 creates a new test
     * instance for every test method.
     */
    private final List<String> warnings = new ArrayList<String>();

    /**
     * Attached to the root logger so events from every logger reach it; the filtering by level and
     * logger name happens inside append.
     */
    private final AppenderSkeleton warningAppender = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            // Keeps WARN, ERROR and FATAL from loggers whose names start with com.core.cbx.event
            // or com.core.cbx.trigger; for example an INFO from com.core.cbx.event or a WARN from
            // com.core.cbx.data is dropped.
            if (event.getLevel().isGreaterOrEqual(Level.WARN) && (event.getLoggerName().startsWith("com.core.cbx.event")
                    || event.getLoggerName().startsWith("com.core.cbx.trigger"))) {
                // The logger name is prefixed so a failing assertion's message, built from
                // warnings.toString(), shows which component complained.
                warnings.add(event.getLoggerName() + ": " + event.getRenderedMessage());
            }
        }

        @Override
        public boolean requiresLayout() {
            // Messages are taken with getRenderedMessage, so no layout is ever applied.
            return false;
        }

        // Nothing is held by the appender, so closing has nothing to release.
        @Override
        public void close() {
        }
    };

    @BeforeClass
    public static void setUp() throws Exception {
        // Runs once for the class, before any test logs in with the same password.
        LoginTestSupport.bootBackend(PASSWORD);
        // The returned broker is kept so tearDown stops this same instance.
        broker = TestBroker.startListener("event");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Stops the broker started in setUp after the last test of the class.
        TestBroker.stopListener(broker);
    }

    @Before
    public void login() throws Exception {
        // Each test runs as the system user; the appender is attached only after the login, so
        // messages logged while logging in are not collected.
        ActionDispatcher.execute(new Login("system", PASSWORD));
        Logger.getRootLogger().addAppender(warningAppender);
    }

    @After
    public void logout() {
        // The appender comes off before logout, so logout's messages are not gathered and this
        // instance's appender does not stay on the root logger for later test instances.
        Logger.getRootLogger().removeAppender(warningAppender);
        AuthenticationUtil.logout();
    }

    @Test
    public void savingABookRunsTheActionOfTheTriggerListeningToItsSaveAndStoresItsEvent() throws Exception {
        // Inbox delivery is enabled, and the subject template is filled from the saved document.
        DynamicEntity profile = DynamicEntityModel.createDynamicEntity("NotificationProfile");
        profile.put("profileName", "evSavedBook");
        profile.put("subject", "Book ${doc.name} saved");
        profile.put("content", "saved");
        profile.put("inboxEnabled", Boolean.TRUE);
        // The profile is saved before the trigger so the action stored with the trigger refers to
        // a persisted record.
        DynamicEntityModel.saveEntity(profile);
        DynamicEntity trigger = saveTrigger(profile);
        try {
            // Saving the book raises the saveDoc event that the trigger's lookup listener matches.
            DynamicEntity book = saveBook("Event trigger book");

            DynamicEntity notification = awaitNotification(book.getId());
            // ${doc.name} is replaced by the book's name: "Book " + "Event trigger book" + "
            // saved".
            assertEquals("Book Event trigger book saved", notification.getString("subject"));
            DynamicEntity event = null;
            // The Event record is written asynchronously, so this polls up to 300 times at 100 ms,
            // about 30 s, stopping as soon as one is found.
            for (int i = 0; i < 300 && event == null; i++) {
                Thread.sleep(100);
                event = DynamicEntityModel.findUniqueEntityBy("Event", "docId", book.getId(), false);
            }
            assertNotNull(event);
            assertEquals("saveDoc", event.getString("actionId"));
            // Removes the stored event so it does not outlive the test.
            DynamicEntityModel.deleteEntity(event);
            // Checked after the asynchronous work has produced its results, so warnings logged by
            // the handler are included.
            assertTrue(warnings.toString(), warnings.isEmpty());
        } finally {
            DynamicEntityModel.deleteEntity(trigger);
        }
    }

    @Test
    public void aBookSaveWithoutAListenerSendsNoEvent() throws Exception {
        DynamicEntity book = saveBook("Unheard book");
        // There is nothing to poll for, so a fixed 1 s wait gives a stray event time to be stored
        // before checking that none was.
        Thread.sleep(1000);

        assertNull(DynamicEntityModel.findUniqueEntityBy("Event", "docId", book.getId(), false));
        assertTrue(warnings.toString(), warnings.isEmpty());
    }

    @Test
    public void savingACpmTaskStatusRunsTheCpmNotificationOfTheTriggerOnItsTemplate() throws Exception {
        // Creates a template, a sample document and that document's one CPM task, which starts in
        // evOpen.
        DynamicEntity task = cpmTask("evCpmNotify");
        DynamicEntity profile = DynamicEntityModel.createDynamicEntity("NotificationProfile");
        profile.put("profileName", "evCpmTaskDone");
        profile.put("subject", "Task ${doc.taskName} done");
        profile.put("content", "done");
        profile.put("inboxEnabled", Boolean.TRUE);
        DynamicEntityModel.saveEntity(profile);
        DynamicEntity action = DynamicEntityModel.createDynamicEntity("TriggerAction");
        // Action type 2 paired with a notification profile, the same pairing the failing-record
        // test below uses on a lookup book.
        action.put("actionType", 2L);
        action.put("notificationId", profile);
        DynamicEntity trigger = saveTrigger("evCpmNotifyTrigger", cpmListener(task), action);
        try {
            // Moving the status from the template default evOpen to evDone is the change the
            // listener's criteria name as from and to values.
            task.put("status", codelist("evDone"));
            ActionDispatcher.execute(new SaveCpmTask(task));

            DynamicEntity notification = awaitNotification(task.getId());
            // taskName comes from the task template, "Send " + "evCpmNotify", so the subject is
            // "Task Send evCpmNotify done".
            assertEquals("Task Send evCpmNotify done", notification.getString("subject"));
            assertTrue(warnings.toString(), warnings.isEmpty());
        } finally {
            DynamicEntityModel.deleteEntity(trigger);
        }
    }

    @Test
    public void savingASampleDocRunsTheCpmStatusUpdateOfTheTriggerListeningToItsSave() throws Exception {
        // The task starts in evOpen, the default status of its template task.
        DynamicEntity task = cpmTask("evCpmUpdate");
        DynamicEntity action = DynamicEntityModel.createDynamicEntity("TriggerAction");
        action.put("actionType", 1L);
        // The action selects its task by the task's refDocId, copied here as a string.
        action.put("cpmTaskRefDocIdType", 1L);
        action.put("cpmTaskRefDocId", task.getString("refDocId"));
        // taskStatus makes sure the domain has a CPM_TASK_STATUS book and returns the code as
        // given, here "approved".
        action.put("updateStatus", taskStatus("approved"));
        DynamicEntity listener = DynamicEntityModel.createDynamicEntity("TriggerListener");
        listener.put("domainId", "/");
        listener.put("eventType", 1L);
        listener.put("eventModule", "sampleDoc");
        listener.put("actionId", "saveDoc");
        DynamicEntity trigger = saveTrigger("evCpmUpdateTrigger", listener, action);
        try {
            // Reaches the SampleDoc through the CpmDoc header's docId and loads it in full, so
            // saving it raises the sampleDoc saveDoc event the listener waits for.
            DynamicEntity doc = DynamicEntityModel.getFullEntity("SampleDoc", cpmDoc(task).getString("docId"));
            ActionDispatcher.execute(new SaveDoc(doc));

            // Polls while the stored status is still evOpen, for about 30 s at most; taskStatusOf
            // reads the database each time, because the task object here is never reloaded.
            for (int i = 0; i < 300 && "evOpen".equals(taskStatusOf(task)); i++) {
                Thread.sleep(100);
            }
            assertEquals("approved", taskStatusOf(task));
            assertTrue(warnings.toString(), warnings.isEmpty());
        } finally {
            DynamicEntityModel.deleteEntity(trigger);
        }
    }

    @Test
    public void aCpmNotificationOfADocumentThatIsNoCpmTaskFailsItsRecordAndSendsNothing() throws Exception {
        // Only a name and subject are set, since the action is expected to fail before anything is
        // sent.
        DynamicEntity profile = DynamicEntityModel.createDynamicEntity("NotificationProfile");
        profile.put("profileName", "evBookNotCpmTask");
        profile.put("subject", "never");
        DynamicEntityModel.saveEntity(profile);
        DynamicEntity action = DynamicEntityModel.createDynamicEntity("TriggerAction");
        action.put("actionType", 2L);
        action.put("notificationId", profile);
        DynamicEntity listener = DynamicEntityModel.createDynamicEntity("TriggerListener");
        listener.put("domainId", "/");
        listener.put("eventType", 1L);
        listener.put("eventModule", "lookup");
        listener.put("actionId", "saveDoc");
        DynamicEntity trigger = saveTrigger("evBookCpmNotifyTrigger", listener, action);
        try {
            DynamicEntity book = saveBook("Not a CPM task");

            DynamicEntity record = null;
            // Waits until a TriggerActRecord for the book exists and has left "pending", or until
            // 300 tries pass; a record still pending at the end fails the assertion on "fail".
            for (int i = 0; i < 300 && (record == null || "pending".equals(record.getString("status"))); i++) {
                Thread.sleep(100);
                record = DynamicEntityModel.findUniqueEntityBy("TriggerActRecord", "docId", book.getId(), true);
            }
            assertNotNull(record);
            assertEquals("fail", record.getString("status"));
            // The failed action must not have produced any notification about the book.
            assertNull(DynamicEntityModel.findUniqueEntityBy("Notification", "refDocId", book.getId(), false));
            // Removes the failed record so it does not outlive the test.
            DynamicEntityModel.deleteEntity(record);
        } finally {
            DynamicEntityModel.deleteEntity(trigger);
        }
    }

    /**
     * The stored status, its id read in one statement: a copy from the document cache could be the
     * one read before the trigger's commit, and a task read with its linked status takes a second
     * statement for the status, so a commit between the two leaves it without one ("Orphan entity").
     */
    private static String taskStatusOf(DynamicEntity task) throws Exception {
        // Reads only the status column of the CpmTask row, then the Codelist header with that id,
        // returning its code such as "evOpen" or "approved".
        String statusId = (String) DynamicEntityModel.findUniqueSimpleFieldsBy("CpmTask", "id", task.getId(),
                Collections.singletonList("status")).get("status");
        return DynamicEntityModel.getEntityHeaderById("Codelist", statusId).getString("code");
    }

    /**
     * The code, in the task status book of the domain, that the update action loads by: the book of
     * another test when there is one (books are cached per domain, so a second would not be seen).
     */
    private static String taskStatus(String code) throws Exception {
        // The current domain of the logged-in system user, where the book is looked up and
        // created.
        String domainId = AuthenticationUtil.getUserCurrentDomainId();
        // A book is created only when none is effective now for the domain; otherwise the existing
        // one is kept and the code is returned as given either way.
        if (CodelistManager.loadCodelistByDate("CPM_TASK_STATUS", domainId, DateTime.now()) == null) {
            DynamicEntity book = DynamicEntityModel.createDynamicEntity("CodelistBook");
            book.put("domainId", domainId);
            book.put("name", "CPM_TASK_STATUS");
            book.put("version", 1L);
            book.put("isLatest", Boolean.TRUE);
            // Effective from yesterday, so a lookup by the current time falls inside its range.
            book.put("effectiveFrom", DateTime.now().minusDays(1));
            List<DynamicEntity> items = new ArrayList<DynamicEntity>();
            // Both codes are added, though the tests here ask only for "approved".
            for (String item : Arrays.asList("approved", "rejected")) {
                DynamicEntity entry = DynamicEntityModel.createDynamicEntity("Codelist");
                entry.put("domainId", domainId);
                entry.put("code", item);
                entry.put("name", item);
                items.add(entry);
            }
            book.put("codelists", items);
            DynamicEntityModel.saveEntity(book);
            // Loads the book once more after saving, so later loads by the update action find it
            // in the per-domain cache.
            CodelistManager.loadCodelistByDate("CPM_TASK_STATUS", domainId, DateTime.now());
        }
        return code;
    }

    /** The one task of a plan made for a new sample document from a template of one task. */
    @SuppressWarnings("unchecked")
    private static DynamicEntity cpmTask(String name) throws Exception {
        // The task template gives the task its id and name; the template task below places it
        // first, with offset 0, duration 1 and default status evOpen.
        DynamicEntity taskTempl = DynamicEntityModel.createDynamicEntity("CpmTaskTempl");
        taskTempl.put("taskId", name);
        taskTempl.put("taskName", "Send " + name);
        DynamicEntityModel.saveEntity(taskTempl);
        DynamicEntity templTask = DynamicEntityModel.createDynamicEntity("CpmTemplTask");
        templTask.put("taskTemplId", taskTempl.getId());
        templTask.put("sequence", 1L);
        templTask.put("isDisabled", false);
        templTask.put("offset", 0L);
        templTask.put("duration", 1L);
        templTask.put("defaultStatus", codelist("evOpen"));
        DynamicEntity templ = DynamicEntityModel.createDynamicEntity("CpmTempl");
        templ.put("name", name);
        templ.put("applyModule", "sampleDoc");
        templ.put("applyLevel", "entity");
        templ.put("cpmTemplType", 2L);
        // The anchor date field is entity.shipDate, which the document sets below.
        templ.put("anchorDateFieldId", "entity.shipDate");
        templ.put("docStatus", "active");
        templ.put("isLatest", true);
        // Copied into an ArrayList so the child list is mutable, unlike Collections.singletonList.
        templ.put("cpmTemplTasks", new ArrayList<DynamicEntity>(Collections.singletonList(templTask)));
        DynamicEntityModel.saveEntity(templ);
        DynamicEntity doc = DynamicEntityModel.createDynamicEntity("SampleDoc");
        doc.put("name", name);
        doc.put("shipDate", new DateTime(2030, 1, 10, 0, 0, 0, 0));
        DynamicEntityModel.saveEntity(doc);
        // InitializeCpm builds the plan for the saved document from this template; ListCpmDocTasks
        // then returns the tasks in a map keyed by document id.
        ActionDispatcher.execute(new InitializeCpm(doc, templ.getId()));
        ListCpmDocTasks list = new ListCpmDocTasks(doc, null);
        ActionDispatcher.execute(list);
        List<DynamicEntity> tasks = ((Map<String, List<DynamicEntity>>) list.getResultValue("result")).get(doc.getId());
        // Takes the first and only task and reloads it in full, so callers can read parentId and
        // refDocId and save it.
        return DynamicEntityModel.getFullEntity("CpmTask", tasks.get(0).getId());
    }

    /**
     * Each call saves a new Codelist item with equal code and name and no domain or book, so two
     * calls with the same code make two separate records.
     */
    private static DynamicEntity codelist(String code) throws Exception {
        DynamicEntity item = DynamicEntityModel.createDynamicEntity("Codelist");
        item.put("code", code);
        item.put("name", code);
        DynamicEntityModel.saveEntity(item);
        return item;
    }

    /** A listener of the task's template for a task going from evOpen to evDone. */
    private static DynamicEntity cpmListener(DynamicEntity task) throws Exception {
        DynamicEntity criteria = DynamicEntityModel.createDynamicEntity("TriggerListenerCriteria");
        criteria.put("fromValue", "evOpen");
        criteria.put("toValue", "evDone");
        DynamicEntity listener = DynamicEntityModel.createDynamicEntity("TriggerListener");
        listener.put("domainId", "/");
        listener.put("eventType", 4L);
        // The template is reached through the task's CpmDoc header and its cpmTemplId.
        listener.put("cpmTmplId", DynamicEntityModel.getEntityHeaderById("CpmTempl", cpmDoc(task).getString("cpmTemplId")));
        listener.put("requireType", 1L);
        listener.put("criterias", new ArrayList<DynamicEntity>(Collections.singletonList(criteria)));
        return listener;
    }

    /**
     * The task's parentId is the id of its CpmDoc, whose header holds docId and cpmTemplId.
     */
    private static DynamicEntity cpmDoc(DynamicEntity task) throws Exception {
        return DynamicEntityModel.getEntityHeaderById("CpmDoc", task.getString("parentId"));
    }

    /** An active trigger of the one listener and action. */
    private static DynamicEntity saveTrigger(String name, DynamicEntity listener, DynamicEntity action)
            throws Exception {
        // The listener and action are not saved on their own; they go into the trigger's actions
        // and listeners lists and are saved with it.
        DynamicEntity trigger = DynamicEntityModel.createDynamicEntity("Trigger");
        trigger.put("domainId", "/");
        trigger.put("name", name);
        trigger.put("docStatus", "active");
        trigger.put("actions", new ArrayList<DynamicEntity>(Arrays.asList(action)));
        trigger.put("listeners", new ArrayList<DynamicEntity>(Arrays.asList(listener)));
        DynamicEntityModel.saveEntity(trigger);
        return trigger;
    }

    private static DynamicEntity saveBook(String name) throws Exception {
        // NewDoc yields an unsaved LookupBook; the saved entity, with its id, is taken from
        // SaveDoc's result rather than from the book passed in.
        NewDoc newDoc = new NewDoc("LookupBook");
        ActionDispatcher.execute(newDoc);
        DynamicEntity book = (DynamicEntity) newDoc.getResultValue("docEntity");
        book.putValue("name", name);
        SaveDoc save = new SaveDoc(book);
        ActionDispatcher.execute(save);
        return (DynamicEntity) save.getResultValue("docEntity");
    }

    /** An active trigger of the lookup book's "saveDoc" action that runs NotifyDocTriggerAction. */
    private static DynamicEntity saveTrigger(DynamicEntity profile) throws Exception {
        DynamicEntity action = DynamicEntityModel.createDynamicEntity("TriggerAction");
        // Type 3 with customClass naming NotifyDocTriggerAction, which sends the profile given as
        // notificationId.
        action.put("actionType", 3L);
        action.put("customClass", NotifyDocTriggerAction.class.getName());
        action.put("notificationId", profile);
        DynamicEntity listener = DynamicEntityModel.createDynamicEntity("TriggerListener");
        listener.put("domainId", "/");
        listener.put("eventType", 1L);
        listener.put("eventModule", "lookup");
        listener.put("actionId", "saveDoc");
        DynamicEntity trigger = DynamicEntityModel.createDynamicEntity("Trigger");
        trigger.put("domainId", "/");
        trigger.put("name", "evSavedBookTrigger");
        trigger.put("docStatus", "active");
        trigger.put("actions", new ArrayList<DynamicEntity>(Arrays.asList(action)));
        trigger.put("listeners", new ArrayList<DynamicEntity>(Arrays.asList(listener)));
        DynamicEntityModel.saveEntity(trigger);
        return trigger;
    }

    /** The notification about the document, waiting up to 30 s for it. */
    private static DynamicEntity awaitNotification(String docId) throws Exception {
        // 300 tries at 100 ms each, returning the first notification found.
        for (int i = 0; i < 300; i++) {
            DynamicEntity notification = DynamicEntityModel.findUniqueEntityBy("Notification", "refDocId", docId, false);
            if (notification != null) {
                return notification;
            }
            Thread.sleep(100);
        }
        // assertNotNull on null always fails with this message, so the return below is never
        // reached.
        assertNotNull("no notification about " + docId, null);
        return null;
    }
}
