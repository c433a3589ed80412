/*
 * Reuses JobLaucherTest's TCP server and helpers: setUp boots and serves the database, then runs
 * two SQL scripts into it before any test. Each test saves its entities through save and
 * scheduler, runs JobLaucher for a new scheduler and checks the tables over JDBC. save and
 * scheduler record each row's entity name and restriction in made, and deleteMade removes those
 * rows after every test. Every entity is built by entity from alternating field ids and values, in
 * domain "/".
 */
package com.core.cbx.task;

import static com.core.cbx.task.JobLaucherTest.count;
import static com.core.cbx.task.JobLaucherTest.runJobLaucher;
import static com.core.cbx.task.JobLaucherTest.saveScheduler;
import static com.core.cbx.task.JobLaucherTest.schedulerRun;
import static org.junit.Assert.assertEquals;

import com.core.cbx.command.handler.ScheduledTriggerActionClearanceHandler;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.search.SearchCriterionProcessor;
import com.core.cbx.data.search.entity.Expression;
import com.core.cbx.event.NotifyDocTriggerAction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;
import com.core.cbx.task.handler.ReportingDataExtractor;
import com.core.cbx.task.handler.SyncUserRepositoryHandler;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.h2.tools.RunScript;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reporting extraction, the synchronisation of the report server's user repository and the
 * clearance of the trigger action queues, each run by task.JobLaucher as its own process (through
 * JobLaucherTest's set-up) on the booted database, into which the reporting schema
 * (db/reporting.sql) and the stand-in repository (stubs/sql/jasper-repository.sql) are run. Each
 * scheduler runs for the first time. The reporting and repository rows the jobs
 * write stay; no other test reads them.
 */
public class ReportingAndTriggerJobsTest {

    /** What each test saved or made, deleted after it, last first: entity name and restriction. */
    private final List<Object[]> made = new ArrayList<Object[]>();

    @BeforeClass
    public static void setUp() throws Exception {
        // Booting must come first, because the scripts run into the in-memory database that the
        // boot creates.
        JobLaucherTest.setUp();
        for (String script : new String[] {"classpath:db/reporting.sql", "stubs/sql/jasper-repository.sql"}) {
            // The "classpath:" prefix makes RunScript load the first script from the class path,
            // while the second is a file path from the working directory. With continueOnError
            // false, the first failing statement throws and stops the class.
            RunScript.execute(JobLaucherTest.URL, "sa", "", script, StandardCharsets.UTF_8, false);
        }
    }

    @AfterClass
    public static void tearDown() {
        JobLaucherTest.tearDown();
    }

    @After
    public void deleteMade() throws Exception {
        AuthenticationUtil.systemTempLogin();
        try {
            // Deleting in reverse removes later rows before the rows they refer to; for example
            // the MemberRole goes before rptAlice and rptBuyer, and the scheduler before the
            // entities saved ahead of it.
            for (int i = made.size() - 1; i >= 0; i--) {
                LoginTestSupport.delete((String) made.get(i)[0], (Restriction) made.get(i)[1]);
            }
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    @Test
    public void extractsTheChangedDocumentsOfTheDomainIntoTheReportingSchema() throws Exception {
        // Sets the domain's reporting module to "lookup", the module whose RPT_LOOKUP_BOOK tables
        // the asserts read.
        save("DomainAttribute", "key", "system.reporting.module", "value", "lookup");
        // The two entries, Red with qty 1 and Blue with qty 10, are built with entity rather than
        // save, so only the book's id goes into made. The asserts expect both entries to be
        // extracted with it.
        DynamicEntity book = save("LookupBook", "name", "rptColours", "entries", new ArrayList<DynamicEntity>(
                Arrays.asList(entity("LookupBookEntry", "name", "Red", "qty", BigDecimal.ONE),
                        entity("LookupBookEntry", "name", "Blue", "qty", BigDecimal.TEN))));
        scheduler("rptExtract", ReportingDataExtractor.class);

        // The extra argument "/" is the domain id; without it the run fails, as the next test
        // shows.
        runJobLaucher("rptExtract", 0, "/");

        // A single header row is expected, whose SID and DOC_ID both equal the book's id.
        assertEquals(1, count("SELECT COUNT(*) FROM RPT_LOOKUP_BOOK WHERE SID = ? AND DOC_ID = SID"
                + " AND NAME = 'rptColours'", book.getId()));
        assertEquals(2, count("SELECT COUNT(*) FROM RPT_LOOKUP_BOOK_ENTRY WHERE DOC_ID = ?", book.getId()));
        // The extraction records a reporting transaction at the book's current revision.
        assertEquals(1, count("SELECT COUNT(*) FROM CNT_REPORTING_TRANSACTION T WHERE T.TARGET_ID = ?"
                + " AND T.TARGET_REVISION = (SELECT B.REVISION FROM CNT_LOOKUP_BOOK B WHERE B.ID = T.TARGET_ID)",
                book.getId()));
        assertEquals("complete", schedulerRun("rptExtract")[1]);
    }

    @Test
    public void anExtractionWithoutADomainIdFails() throws Exception {
        scheduler("rptExtractNoDomain", ReportingDataExtractor.class);

        // The launcher still exits with 0; the job's failure shows only in lastRunStatus.
        runJobLaucher("rptExtractNoDomain", 0);

        assertEquals("failed", schedulerRun("rptExtractNoDomain")[1]);
    }

    /** The SQL restriction that the extraction binds its domain, module and entity name into. */
    @Test
    public void aSqlCriterionQuotesAParameterHoldingAQuestionMarkAsOneLiteral() {
        // The first value itself holds a '?', which must not count as the second placeholder, so
        // "z" still binds to B and each value becomes one quoted literal.
        Expression criterion = (Expression) SearchCriterionProcessor.getSqlCriteria("A = ? AND B = ?",
                new Object[] {"x?y", "z"});

        assertEquals("A = 'x?y' AND B = 'z'", criterion.getLeftOperand().getValue());
    }

    @Test
    public void synchronisesTheChangedUsersAndRolesAndTheUsersRolesIntoTheRepository() throws Exception {
        // Alice is active with an email and one member role, while Bob is inactive with no role.
        // The sync should mark Alice enabled and Bob disabled.
        DynamicEntity role = save("Role", "name", "rptBuyer", "docStatus", "active");
        DynamicEntity alice = save("User", "loginId", "rptAlice", "userName", "Alice", "email", "alice@example.com",
                "docStatus", "active");
        save("User", "loginId", "rptBob", "userName", "Bob", "docStatus", "inactive");
        save("MemberRole", "parentId", alice.getId(), "parentEntity", "User", "roleId", role.getId(),
                "accessRight", 1L);
        scheduler("rptSync", SyncUserRepositoryHandler.class);

        runJobLaucher("rptSync", 0, "/");

        assertEquals(1, count("SELECT COUNT(*) FROM JIUSER WHERE USERNAME = ? AND FULLNAME = 'Alice'"
                + " AND EMAILADDRESS = 'alice@example.com' AND ENABLED = 1", "rptAlice"));
        assertEquals(1, count("SELECT COUNT(*) FROM JIUSER WHERE USERNAME = ? AND ENABLED = 0", "rptBob"));
        String links = "SELECT COUNT(*) FROM JIUSERROLE UR JOIN JIUSER U ON U.ID = UR.USERID"
                + " JOIN JIROLE R ON R.ID = UR.ROLEID WHERE U.USERNAME = ?";
        // Alice has two role links, her rptBuyer and one more. Bob, with no member role, still
        // gets ROLE_USER.
        assertEquals(2, count(links, "rptAlice"));
        assertEquals(1, count(links + " AND R.ROLENAME = 'rptBuyer'", "rptAlice"));
        assertEquals(1, count(links + " AND R.ROLENAME = 'ROLE_USER'", "rptBob"));
        assertEquals("complete", schedulerRun("rptSync")[1]);
    }

    @Test
    public void drainsThePendingTriggerActionQueues() throws Exception {
        // The profile's subject template ${doc.name} should render as "Queued rptQueued" for this
        // book.
        DynamicEntity book = save("LookupBook", "name", "rptQueued");
        DynamicEntity profile = save("NotificationProfile", "profileName", "rptQueuedBook",
                "subject", "Queued ${doc.name}", "content", "queued", "inboxEnabled", Boolean.TRUE);
        // The job creates the notifications, so the test does not know their ids and records them
        // for deletion by refDocId.
        made.add(new Object[] {"Notification", Restriction.eq("refDocId", book.getId())});
        // Two identical pending records on the queue rptQueue each carry the book as XML and
        // should each yield one notification.
        for (int i = 0; i < 2; i++) {
            save("TriggerActRecord", "actionType", 3L, "customClass", NotifyDocTriggerAction.class.getName(),
                    "notificationId", profile.getId(), "status", "pending", "queueToken", "rptQueue",
                    "docEntityName", "LookupBook", "docId", book.getId(),
                    "doc", DynamicEntityModel.getEntityAsXml(book));
        }
        scheduler("rptClear", ScheduledTriggerActionClearanceHandler.class);

        runJobLaucher("rptClear", 0);

        assertEquals(0, count("SELECT COUNT(*) FROM CNT_TRIGGER_ACT_RECORD WHERE QUEUE_TOKEN = ?", "rptQueue"));
        assertEquals(2, count("SELECT COUNT(*) FROM CNT_NOTIFICATION WHERE REF_DOC_ID = ?"
                + " AND SUBJECT = 'Queued rptQueued'", book.getId()));
        assertEquals("complete", schedulerRun("rptClear")[1]);
    }

    @Test
    public void aRecordWhoseActionClassIsMissingFailsAndTheRecordsDoneBeforeItStayDeleted() throws Exception {
        // The good record is created a day before the record with the missing class, so it is
        // handled first and stays deleted once the later record fails.
        DynamicEntity book = save("LookupBook", "name", "rptQueuedFirst");
        DynamicEntity profile = save("NotificationProfile", "profileName", "rptQueuedFirstBook",
                "subject", "Queued ${doc.name}", "content", "queued", "inboxEnabled", Boolean.TRUE);
        made.add(new Object[] {"Notification", Restriction.eq("refDocId", book.getId())});
        save("TriggerActRecord", "actionType", 3L, "customClass", NotifyDocTriggerAction.class.getName(),
                "notificationId", profile.getId(), "status", "pending", "queueToken", "rptQueueFail",
                "docEntityName", "LookupBook", "docId", book.getId(), "doc", DynamicEntityModel.getEntityAsXml(book),
                "createdOn", DateTime.now().minusDays(1));
        DynamicEntity missing = save("TriggerActRecord", "actionType", 3L, "customClass", "com.core.cbx.NoSuchAction",
                "status", "pending", "queueToken", "rptQueueFail", "createdOn", DateTime.now());
        scheduler("rptClearFail", ScheduledTriggerActionClearanceHandler.class);

        // A failing record still lets the launcher exit with 0.
        runJobLaucher("rptClearFail", 0);

        // Only the failing record remains, now with status "fail", and the good record has already
        // made its notification.
        assertEquals(1, count("SELECT COUNT(*) FROM CNT_TRIGGER_ACT_RECORD WHERE QUEUE_TOKEN = ?", "rptQueueFail"));
        assertEquals(1, count("SELECT COUNT(*) FROM CNT_TRIGGER_ACT_RECORD WHERE ID = ? AND STATUS = 'fail'",
                missing.getId()));
        assertEquals(1, count("SELECT COUNT(*) FROM CNT_NOTIFICATION WHERE REF_DOC_ID = ?", book.getId()));
    }

    /** An inactive scheduler of the handler that has never run (its first run filters on a date-only TO_DATE). */
    private void scheduler(String name, Class<?> handler) throws Exception {
        // Recorded by name, so deleteMade removes the scheduler after the test; each test uses its
        // own name because schedulerRun looks a scheduler up by name.
        saveScheduler(name, handler, "inactive");
        made.add(new Object[] {"Scheduler", Restriction.eq("name", name)});
    }

    /** Saves an entity of domain "/" with the field values (field id, value, ...). */
    private DynamicEntity save(String entityName, Object... fieldValues) throws Exception {
        // The id is read only after saveEntity, which is why made is updated after the save; the
        // system login is undone in finally.
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntity entity = entity(entityName, fieldValues);
            DynamicEntityModel.saveEntity(entity);
            made.add(new Object[] {entityName, Restriction.eq("id", entity.getId())});
            return entity;
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    /**
     * domainId "/" is put first, so a "domainId" pair in fieldValues would override it.
     * fieldValues must alternate String ids and values, because an odd length runs past the end of
     * the array.
     */
    private static DynamicEntity entity(String entityName, Object... fieldValues) throws Exception {
        DynamicEntity entity = DynamicEntityModel.createDynamicEntity(entityName);
        entity.put("domainId", "/");
        for (int i = 0; i < fieldValues.length; i += 2) {
            entity.put((String) fieldValues[i], fieldValues[i + 1]);
        }
        return entity;
    }
}
