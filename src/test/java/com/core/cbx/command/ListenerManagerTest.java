/*
 * Boots the backend once, and once starts a broker named with the seeded handler list, passed as a
 * single comma-separated string. Each test then starts the singleton ListenerManager, sends
 * commands through CommandProducer, and polls the H2 tables until the listener has recorded the
 * outcome. Polling is needed because the listener handles commands on its own threads after the
 * send has committed. Because the listener is shared by every test, @After stops it and logs out,
 * so the next test can init it with other handlers.
 */
package com.core.cbx.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.FollowDoc;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.NewDoc;
import com.core.cbx.action.actionContext.SaveDoc;
import com.core.cbx.command.entity.Command;
import com.core.cbx.command.handler.EmailNotificationHandler;
import com.core.cbx.command.handler.TestHandler;
import com.core.cbx.command.producer.CommandProducer;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;
import com.core.cbx.task.TaskModel;
import com.core.cbx.transaction.TransactionManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;

import javax.transaction.UserTransaction;

import org.hornetq.core.server.embedded.EmbeddedHornetQ;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs a command listener as task.Laucher does, against a broker this test starts where the
 * "JMS Settings" of db/data.sql point (localhost:5445), and sends it commands: to a listener of
 * this test, and to the listener of db/data.sql, started as the README starts it.
 */
public class ListenerManagerTest {

    /**
     * An in-memory H2 database in Oracle mode, reached by name within this JVM. DB_CLOSE_DELAY=-1
     * keeps it alive between connections, so each short-lived connection in queryString sees the
     * rows the listener wrote.
     */
    private static final String URL =
            "jdbc:h2:mem:cbx;MODE=Oracle;NON_KEYWORDS=KEY,VALUE,OFFSET,CURRENT_ROLE;DB_CLOSE_DELAY=-1";

    /** The same password as the other tests of the backend login, which share TaskModel. */
    private static final String PASSWORD = "backend-test-password";

    /**
     * The command type the first test gives to its TestHandler row. It is also one of the names in
     * SEEDED_HANDLERS.
     */
    private static final String COMMAND_TYPE = "Test";

    /** The router and handlers of the listener "commandListener" of db/data.sql, as the README names them. */
    private static final String SEEDED_HANDLERS =
            "Router,event,SaveFollowedDoc,EMAILNOTIFICATION,UnifyHistory,VersionAndHistory,Revision,buildChecksumCacheData,Test";

    /**
     * Shared by all tests of the class: set in setUp and stopped in tearDown, which also refreshes
     * the JMS connection pool.
     */
    private static EmbeddedHornetQ broker;

    @BeforeClass
    public static void setUp() throws Exception {
        // The backend must be up before the broker and listeners, since TaskModel.backendLogin and
        // the entity saves rely on it.
        LoginTestSupport.bootBackend(PASSWORD);
        broker = TestBroker.start(SEEDED_HANDLERS);
    }

    @After
    public void stopListener() throws Exception {
        // Without this stop, the next test's init would meet a listener that is still running.
        ListenerManager.getInstance().stop();
        AuthenticationUtil.logout();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Stops the listener again, which the @After has already done, then stops the broker and
        // drops its pooled connections.
        TestBroker.stopListener(broker);
        AuthenticationUtil.logout();
    }

    @Test
    public void routesASentCommandToItsHandlerAndLogsItComplete() throws Exception {
        // Listener, router and handler rows are saved under the names that init and its handler
        // list look up below.
        save("CommandListener", "name", "listener1");
        save("CommandRouter", "name", "router1");
        DynamicEntity handler = save("CommandHandler", "name", "handler1");
        handler.setInitiated();
        // The handler row is saved once with only its name, then given its class and command type
        // and saved again with saveAsSystem.
        handler.putValue("className", TestHandler.class.getName());
        handler.putValue("commandType", COMMAND_TYPE);
        saveAsSystem(handler);

        TaskModel.backendLogin();
        // The second argument lists the router and handler by the names saved above.
        ListenerManager.getInstance().init("listener1", Arrays.asList("router1", "handler1"));
        ListenerManager.getInstance().start();
        // the heartbeat of a handler finds the state it saved when it was initialized
        assertNotNull(await("SELECT H.LAST_HEARTBEAT_ON FROM CNT_COMMAND_LISTENER_HANDLER H, CNT_COMMAND_HANDLER C"
                + " WHERE H.HANDLER_ID = C.ID AND C.NAME = ?", "handler1", null));

        // The reference is also used as the command id, and the log row is found by it below.
        send(COMMAND_TYPE, "ref-1", null);

        // await returns the last value it read, so a status that never becomes "complete" shows up
        // in the assertion message.
        assertEquals("complete", await("SELECT STATUS FROM CNT_COMMAND_LOG WHERE REFERENCE = ?", "ref-1", "complete"));

        ListenerManager.getInstance().stop();
        // After stop, the router row has status "0".
        assertEquals("0", queryString("SELECT STATUS FROM CNT_COMMAND_ROUTER WHERE NAME = ?", "router1"));
        // The listener's link row for the handler also has status "0" after stop.
        assertEquals("0", queryString("SELECT H.STATUS FROM CNT_COMMAND_LISTENER_HANDLER H, CNT_COMMAND_HANDLER C"
                + " WHERE H.HANDLER_ID = C.ID AND C.NAME = ?", "handler1"));
    }

    @Test
    public void aFailingCommandIsLoggedAsErrorAndTheNextCommandOfItsQueueIsHandled() throws Exception {
        // Splitting gives one handler name per element, so the seeded listener starts every seeded
        // handler.
        TestBroker.startSeededListener(SEEDED_HANDLERS.split(","));

        // the handler refuses a command without payloads
        send(EmailNotificationHandler.COMMAND_TYPE, "ref-fail", null);
        assertEquals("error", await("SELECT STATUS FROM CNT_COMMAND_LOG WHERE REFERENCE = ?", "ref-fail", "error"));
        // The error row is a child of the log row, joined through PARENT_ID.
        assertEquals("01070025", queryString("SELECT E.ERROR_CODE FROM CNT_COMMAND_ERROR E, CNT_COMMAND_LOG L"
                + " WHERE E.PARENT_ID = L.ID AND L.REFERENCE = ?", "ref-fail"));

        // a notification that does not exist sends nothing, without error
        send(EmailNotificationHandler.COMMAND_TYPE, "ref-next", "no-such-notification");
        // This command goes to the same handler as the failed one, so its completion shows that
        // the failure did not block the queue.
        assertEquals("complete", await("SELECT STATUS FROM CNT_COMMAND_LOG WHERE REFERENCE = ?", "ref-next", "complete"));
    }

    @Test
    public void aSavedChangeOfAFollowedBookReachesItsFollowRecord() throws Exception {
        TestBroker.startSeededListener(SEEDED_HANDLERS.split(","));
        // Logs in as system with the shared password, so the document actions below run under that
        // login.
        ActionDispatcher.execute(new Login("system", PASSWORD));
        NewDoc newDoc = new NewDoc("LookupBook");
        ActionDispatcher.execute(newDoc);
        // The new, unsaved entity comes back under the result key "docEntity".
        DynamicEntity book = (DynamicEntity) newDoc.getResultValue("docEntity");
        book.putValue("name", "Followed book");
        book.putValue("description", "before");
        SaveDoc save = new SaveDoc(book);
        ActionDispatcher.execute(save);
        // The entity returned by the save replaces the local one, so it carries the id that
        // FollowDoc and the follow query need.
        book = (DynamicEntity) save.getResultValue("docEntity");
        ActionDispatcher.execute(new FollowDoc(book, true));

        book.putValue("description", "after");
        // This second save is what the listener must carry over into the follow record.
        ActionDispatcher.execute(new SaveDoc(book));

        // Polls by the book's id until the follow row holds the new description, or 30 s have
        // passed.
        assertEquals("after", await("SELECT DESCRIPTION FROM CNT_FOLLOW WHERE DOC_ID = ?", book.getId(), "after"));
    }

    /**
     * Builds a command in domain "/" for login "system", using the reference as its id. A null
     * payload leaves the payloads unset, which the failure test relies on.
     */
    private static void send(String commandType, String reference, String payload) throws Exception {
        Command command = new Command();
        command.setId(reference);
        command.setCommandType(commandType);
        command.setDomainId("/");
        command.setLoginId("system");
        command.setReference(reference);
        if (payload != null) {
            command.setPayloads(Collections.singletonList(payload));
        }
        // The send runs between begin and commit of a user transaction. An exception from send
        // skips the commit.
        UserTransaction utx = TransactionManager.getUserTransaction();
        TransactionManager.begin(utx);
        CommandProducer.getInstance().send(command);
        TransactionManager.commit(utx);
    }

    /**
     * Saves a new entity in domain "/" with one field set, and returns the same instance so the
     * caller can change it and save it again.
     */
    private static DynamicEntity save(String entityName, String field, String value) throws Exception {
        DynamicEntity entity = DynamicEntityModel.createDynamicEntity(entityName);
        entity.put("domainId", "/");
        entity.put(field, value);
        saveAsSystem(entity);
        return entity;
    }

    /**
     * Saves under a temporary system login. The finally block ends that login even when the save
     * throws.
     */
    private static void saveAsSystem(DynamicEntity entity) throws Exception {
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntityModel.saveEntity(entity);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    /** Runs the query until it gives the expected value (any value when null), for up to 30 s. */
    private static String await(String sql, String param, String expected) throws Exception {
        // Up to 300 retries 100 ms apart, about 30 s. With a null expected value the loop stops at
        // the first non-null result. Example: a status that turns "complete" 250 ms after the
        // first read is matched on the third retry.
        String current = queryString(sql, param);
        for (int i = 0; i < 300 && (expected == null ? current == null : !expected.equals(current)); i++) {
            Thread.sleep(100);
            current = queryString(sql, param);
        }
        // Returns the last read value even on timeout, so the caller's assertion reports what was
        // found.
        return current;
    }

    private static String queryString(String sql, String value) throws Exception {
        // Opens a new connection for every query as "sa" with an empty password. Closing it in
        // finally also releases the statement and result set.
        Connection conn = DriverManager.getConnection(URL, "sa", "");
        try {
            PreparedStatement stmt = conn.prepareStatement(sql);
            stmt.setString(1, value);
            ResultSet rs = stmt.executeQuery();
            // Reads only the first column of the first row, and gives null when no row matches.
            return rs.next() ? rs.getString(1) : null;
        } finally {
            conn.close();
        }
    }
}
