package com.core.cbx.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.NewDoc;
import com.core.cbx.action.actionContext.SaveDoc;
import com.core.cbx.command.ListenerManager;
import com.core.cbx.command.TestBroker;
import com.core.cbx.command.handler.CpmEventCommandHandler;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.jms.JmsFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;
import com.core.cbx.task.TaskModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.ConnectionFactory;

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

import com.atomikos.jms.AtomikosConnectionFactoryBean;

/**
 * Events of saved documents: the "saveDoc" action event of a lookup book reaches, through a broker
 * and a command listener of this test (the "JMS Settings" of db/data.sql, localhost:5445), the
 * CpmEventCommandHandler, which runs the actions of the triggers whose listener matches it.
 */
public class EventTriggerTest {

    /** The same password as the other tests of the backend login (system), which share TaskModel. */
    private static final String PASSWORD = "backend-test-password";

    private static EmbeddedHornetQ broker;

    private final List<String> warnings = new ArrayList<String>();

    private final AppenderSkeleton warningAppender = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            if (event.getLevel().isGreaterOrEqual(Level.WARN) && (event.getLoggerName().startsWith("com.core.cbx.event")
                    || event.getLoggerName().startsWith("com.core.cbx.trigger"))) {
                warnings.add(event.getLoggerName() + ": " + event.getRenderedMessage());
            }
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }

        @Override
        public void close() {
        }
    };

    @BeforeClass
    public static void setUp() throws Exception {
        System.setProperty("cbx.backendLoginPassword", PASSWORD);
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        broker = TestBroker.start("Router", "event");
        refreshJmsPool();

        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntityModel.saveEntity(named("CommandListener", "evEventListener"));
            DynamicEntityModel.saveEntity(named("CommandRouter", "evEventRouter"));
            DynamicEntity handler = named("CommandHandler", "evEventHandler");
            handler.put("className", CpmEventCommandHandler.class.getName());
            handler.put("commandType", "event");
            DynamicEntityModel.saveEntity(handler);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
        TaskModel.backendLogin();
        ListenerManager.getInstance().init("evEventListener", Arrays.asList("evEventRouter", "evEventHandler"));
        ListenerManager.getInstance().start();
        AuthenticationUtil.logout();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        ListenerManager.getInstance().stop();
        if (broker != null) {
            broker.stop();
        }
        refreshJmsPool();
    }

    @Before
    public void login() throws Exception {
        ActionDispatcher.execute(new Login("system", PASSWORD));
        Logger.getRootLogger().addAppender(warningAppender);
    }

    @After
    public void logout() {
        Logger.getRootLogger().removeAppender(warningAppender);
        AuthenticationUtil.logout();
    }

    @Test
    public void savingABookRunsTheActionOfTheTriggerListeningToItsSave() throws Exception {
        DynamicEntity profile = DynamicEntityModel.createDynamicEntity("NotificationProfile");
        profile.put("profileName", "evSavedBook");
        profile.put("subject", "Book ${doc.name} saved");
        profile.put("content", "saved");
        profile.put("inboxEnabled", Boolean.TRUE);
        DynamicEntityModel.saveEntity(profile);
        DynamicEntity trigger = saveTrigger(profile);
        try {
            DynamicEntity book = saveBook("Event trigger book");

            DynamicEntity notification = awaitNotification(book.getId());
            assertEquals("Book Event trigger book saved", notification.getString("subject"));
            assertTrue(warnings.toString(), warnings.isEmpty());
        } finally {
            DynamicEntityModel.deleteEntity(trigger);
        }
    }

    @Test
    public void aBookSaveWithoutAListenerSendsNoEvent() throws Exception {
        DynamicEntity book = saveBook("Unheard book");
        Thread.sleep(1000);

        assertNull(DynamicEntityModel.findUniqueEntityBy("Event", "docId", book.getId(), false));
        assertTrue(warnings.toString(), warnings.isEmpty());
    }

    private static DynamicEntity saveBook(String name) throws Exception {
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
        for (int i = 0; i < 300; i++) {
            DynamicEntity notification = DynamicEntityModel.findUniqueEntityBy("Notification", "refDocId", docId, false);
            if (notification != null) {
                return notification;
            }
            Thread.sleep(100);
        }
        assertNotNull("no notification about " + docId, null);
        return null;
    }

    private static DynamicEntity named(String entityName, String name) throws Exception {
        DynamicEntity entity = DynamicEntityModel.createDynamicEntity(entityName);
        entity.put("domainId", "/");
        entity.put("name", name);
        return entity;
    }

    /** Drops the idle pooled connections to the broker, dead once a broker of a test has stopped. */
    private static void refreshJmsPool() throws Exception {
        ConnectionFactory factory = JmsFactory.getInstance().getConnectionFactory();
        if (factory instanceof AtomikosConnectionFactoryBean) {
            ((AtomikosConnectionFactoryBean) factory).refreshPool();
        }
    }
}
