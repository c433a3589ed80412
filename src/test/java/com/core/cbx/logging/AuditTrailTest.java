/*
 * Two tests of audit logging. The first saves an AuditConfig for NewDoc, serves the booted
 * in-memory database through H2's TCP server on a free port, and runs main in a child JVM. The
 * child starts the server, logs in as system with the password set here, runs NewDoc and shuts
 * down; the parent then expects exactly one successful AuditLog for the system user, carrying the
 * configured userId field. The second test queues two messages in AuditModel directly and checks
 * that the one that fails to save does not stop the next. Both delete every AuditLog with an
 * action id.
 */
package com.core.cbx.logging;

import static com.core.cbx.security.LoginTestSupport.delete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.NewDoc;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;
import com.core.cbx.shutdown.WebShutDown;
import com.core.cbx.startup.WebStartUp;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.h2.tools.Server;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * An action named by an AuditConfig row leaves its AuditLog. The configuration is read when the
 * server starts, so the server runs as its own process (main below) against the booted stand-in
 * database, which this test serves to it through H2's TCP server on the loopback address.
 */
public class AuditTrailTest {

    /**
     * Set as the system user's password before the child logs in with it.
     */
    private static final String PASSWORD = "audit-trail-test-password";

    @Test
    public void theActionOfAnAuditConfigLeavesItsAuditLogWhenTheServerStops() throws Exception {
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        // The config, the child's action and the log's actionId all use NewDoc's full class name.
        String actionId = NewDoc.class.getName();
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntity field = DynamicEntityModel.createDynamicEntity("AuditConfigField");
            field.put("extraFieldId", "userId");
            DynamicEntity config = DynamicEntityModel.createDynamicEntity("AuditConfig");
            config.put("domainId", "/");
            config.put("actionId", actionId);
            config.put("configFields", Arrays.asList(field));
            DynamicEntityModel.saveEntity(config);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }

        // Binding port 0 lets the system pick a free port; the socket is closed at once so H2 can
        // bind that port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        // With -ifExists H2 serves only databases that already exist, so the child reaches the
        // mem:cbx database booted in this JVM.
        Server server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifExists").start();
        AuthenticationUtil.systemTempLogin();
        try {
            // The URL reaches the child as the stubs.oracle.url system property; runServer returns
            // only after the child has ended.
            runServer("jdbc:h2:tcp://127.0.0.1:" + port + "/mem:cbx;MODE=Oracle;NON_KEYWORDS=KEY,VALUE,OFFSET,CURRENT_ROLE");

            List<DynamicEntity> logs = find("AuditLog", Restriction.eq("actionId", actionId));
            assertEquals(1, logs.size());
            DynamicEntity log = DynamicEntityModel.getFullEntity("AuditLog", logs.get(0).getId());
            assertEquals("AUDIT_SUCCESS", log.getString("actionResult"));
            assertEquals(DynamicEntityModel.findUniqueEntityBy("User", "loginId", "system", false).getId(),
                    log.getString("userId"));
            // The config's single field, userId, is the first entry of the log's logFields.
            assertEquals("userId", log.getEntityCollection("logFields").iterator().next().getString("fieldId"));
        } finally {
            // Stops the TCP server first; the deletes then run on this JVM's own database.
            server.stop();
            delete("AuditConfig", Restriction.eq("actionId", actionId));
            delete("AuditLog", Restriction.isNotNull("actionId"));
            AuthenticationUtil.systemTempLogout();
        }
    }

    @Test
    public void aQueuedAuditLogIsSavedWhenTheOneBeforeItCannotBe() throws Exception {
        LoginTestSupport.boot();
        // The saver must be asleep before the two messages are queued, so both are saved by the
        // saveAuditMsgs call in this thread.
        awaitSaverAsleep();
        AuthenticationUtil.systemTempLogin();
        try {
            // the first result is longer than its column, so that log cannot be saved
            AuditModel.audit(new NewDoc("LookupBook"), StringUtils.repeat("x", 1001));
            AuditModel.audit(new NewDoc("LookupBook"), "AUDIT_SUCCESS");
            AuditModel.saveAuditMsgs();

            // The over-long first result cannot be saved, yet the success queued after it must be.
            assertEquals(1, find("AuditLog", Restriction.eq("actionResult", "AUDIT_SUCCESS")).size());
        } finally {
            delete("AuditLog", Restriction.isNotNull("actionId"));
            AuthenticationUtil.systemTempLogout();
        }
    }

    /** Waits until the saver thread, started when AuditModel loads, sleeps between its saves. */
    private static void awaitSaverAsleep() throws InterruptedException {
        // Saves anything already queued before checking the thread states.
        AuditModel.saveAuditMsgs();
        boolean busy = true;
        while (busy) {
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // A thread counts as busy when its class name starts with AuditModel's name and it
                // is not in TIMED_WAITING; the loop repeats every 10 ms until no such thread is
                // busy, and ends after one pass if there is none.
                busy |= thread.getClass().getName().startsWith(AuditModel.class.getName())
                        && thread.getState() != Thread.State.TIMED_WAITING;
            }
            Thread.sleep(10);
        }
    }

    private static List<DynamicEntity> find(String entityName, Restriction restriction) throws Exception {
        Criterion criterion = new Criterion(entityName);
        criterion.addRestriction(restriction);
        return DynamicEntityModel.findEntities(criterion, false);
    }

    /** Runs main as its own process with this test's class path; its output is shown when it fails. */
    private static void runServer(String url) throws Exception {
        File log = File.createTempFile("audittrail", ".log");
        // Uses the running JRE's java, the same class path and temp directory, and this class as
        // the main class, so the child runs main.
        Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "java", "-cp", System.getProperty("java.class.path"), "-Dstubs.oracle.url=" + url,
                "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"), AuditTrailTest.class.getName()).redirectErrorStream(true).redirectOutput(log).start();
        try {
            boolean ended = process.waitFor(120, TimeUnit.SECONDS);
            // When the child timed out, exitValue is not called, because the first condition
            // already holds; the output is printed in either failure case.
            if (!ended || process.exitValue() != 0) {
                System.out.println(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
            }
            // Checked before the exit value, since exitValue throws while the process is still
            // running.
            assertTrue("the server did not stop in time", ended);
            assertEquals(0, process.exitValue());
        } finally {
            // Kills the child if it is still running after a timeout, then removes the log file.
            process.destroyForcibly();
            log.delete();
        }
    }

    /** The server as its host application runs it: started, one user's actions, stopped. */
    public static void main(String[] args) throws Exception {
        // The audit configuration is read here, at startup, so the AuditConfig must be saved
        // before the child starts.
        WebStartUp.run();
        new ClassPathXmlApplicationContext("classpath*:spring/*.xml");
        ActionDispatcher.execute(new Login("system", PASSWORD));
        ActionDispatcher.execute(new NewDoc("LookupBook"));
        // Per the test's name, the audit log is expected once the server stops.
        WebShutDown.run();
        // Exits with 0 only when every step above returned; an exception thrown earlier ends main
        // with a nonzero exit.
        System.exit(0);
    }
}
