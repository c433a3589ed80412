/*
 * Boots the backend on the in-memory H2 database of URL, then serves that same database over a
 * loopback TCP server on a free port, so that a child JVM running JobLaucher can reach it through
 * remoteUrl. Each test saves its Scheduler and AttachmentData rows in this JVM and runs the
 * launcher with the scheduler name and an expected exit code. It then reads the outcome directly
 * over JDBC on URL. setUp must run before any helper, because remoteUrl and the booted entity
 * model come from it. ReportingAndTriggerJobsTest reuses the static helpers and calls setUp and
 * tearDown itself.
 */
package com.core.cbx.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;
import com.core.cbx.task.handler.CachedReportPurger;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs task.JobLaucher as its own process, as a scheduler starts it, against the booted stand-in
 * database, which this test serves to it through H2's TCP server on the loopback address.
 */
public class JobLaucherTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so rows
     * saved here survive between the short JDBC reads and the child's connections; mem:cbx is the
     * name remoteUrl also points at.
     */
    static final String URL =
            "jdbc:h2:mem:cbx;MODE=Oracle;NON_KEYWORDS=KEY,VALUE,OFFSET,CURRENT_ROLE;DB_CLOSE_DELAY=-1";

    /** The same password as the other tests of the backend login, which share TaskModel. */
    static final String PASSWORD = "backend-test-password";

    /**
     * Stays null if setUp fails before the server starts, which tearDown checks.
     */
    private static Server server;

    /**
     * Set by setUp and handed to the child process as stubs.oracle.url.
     */
    private static String remoteUrl;

    @BeforeClass
    public static void setUp() throws Exception {
        // The child gets this same password through -Dcbx.backendLoginPassword, so both sides
        // agree on the backend login.
        LoginTestSupport.bootBackend(PASSWORD);

        int port;
        // Port 0 lets the operating system pick a free port; the socket is closed in finally so H2
        // can bind that port next.
        ServerSocket socket = new ServerSocket(0);
        try {
            port = socket.getLocalPort();
        } finally {
            socket.close();
        }
        // without -tcpAllowOthers the server takes connections from this machine only
        server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifExists").start();
        // The "/mem:cbx" path makes the remote client open the same in-memory database as URL;
        // -ifExists means the server opens only a database that already exists.
        remoteUrl = "jdbc:h2:tcp://127.0.0.1:" + port
                + "/mem:cbx;MODE=Oracle;NON_KEYWORDS=KEY,VALUE,OFFSET,CURRENT_ROLE";
    }

    @AfterClass
    public static void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void runsTheJobOfTheSchedulerAndMarksTheRunComplete() throws Exception {
        // The scheduler starts inactive so the launcher accepts the run; one file is 40 days old
        // and one is new, and the asserts expect only the old one to be purged.
        saveScheduler("purgeReports", CachedReportPurger.class, "inactive");
        saveCachedFile("PRINT_DOC_CACHE/old.pdf", DateTime.now().minusDays(40));
        saveCachedFile("PRINT_DOC_CACHE/new.pdf", DateTime.now());

        runJobLaucher("purgeReports", 0);

        assertEquals(1, count("SELECT COUNT(*) FROM CNT_ATTACHMENT_DATA WHERE FILE_PATH = ?", "PRINT_DOC_CACHE/new.pdf"));
        assertEquals(0, count("SELECT COUNT(*) FROM CNT_ATTACHMENT_DATA WHERE FILE_PATH = ?", "PRINT_DOC_CACHE/old.pdf"));
        // Status is back to inactive, the last run is complete and both run times are filled.
        String[] run = schedulerRun("purgeReports");
        assertEquals("inactive", run[0]);
        assertEquals("complete", run[1]);
        assertNotNull(run[2]);
        assertNotNull(run[3]);
    }

    @Test
    public void refusesToStartWhileThePreviousRunIsActive() throws Exception {
        // An "active" status marks a run as still in progress, so the launcher must refuse to run
        // it.
        saveScheduler("busyPurge", CachedReportPurger.class, "active");
        saveCachedFile("PRINT_DOC_CACHE/busy.pdf", DateTime.now().minusDays(40));

        // System.exit(-1)
        runJobLaucher("busyPurge", 255);

        // The old file is still there and the status is unchanged, which shows the job never ran.
        assertEquals(1, count("SELECT COUNT(*) FROM CNT_ATTACHMENT_DATA WHERE FILE_PATH = ?", "PRINT_DOC_CACHE/busy.pdf"));
        assertEquals("active", schedulerRun("busyPurge")[0]);
    }

    /**
     * saveEntity runs under a temporary system login, which finally undoes even when saving
     * throws; className holds the handler's full class name for the launcher to load.
     */
    static void saveScheduler(String name, Class<?> handler, String status) throws Exception {
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntity scheduler = DynamicEntityModel.createDynamicEntity("Scheduler");
            scheduler.put("domainId", "/");
            scheduler.put("name", name);
            scheduler.put("className", handler.getName());
            scheduler.put("status", status);
            DynamicEntityModel.saveEntity(scheduler);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    /**
     * createdOn is set explicitly so that a test controls the file's age; the content is just four
     * ASCII bytes.
     */
    private static void saveCachedFile(String path, DateTime createdOn) throws Exception {
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntity file = DynamicEntityModel.createDynamicEntity("AttachmentData");
            file.put("domainId", "/");
            file.put("filePath", path);
            file.put("fileContent", "%PDF".getBytes(StandardCharsets.US_ASCII));
            file.put("createdOn", createdOn);
            DynamicEntityModel.saveEntity(file);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    /**
     * Runs the launcher for the scheduler, with the further arguments given, and this test's class
     * path; its output is shown when it ends otherwise.
     */
    static void runJobLaucher(String schedulerName, int expectedExitCode, String... args) throws Exception {
        // Stdout and stderr of the child both go to this temporary log, which is printed only on a
        // timeout or a wrong exit code. The child uses the same java binary and class path, so the
        // test classes and stubs load there too.
        File log = File.createTempFile("joblaucher", ".log");
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        // The data source in stubs replaces its configured URL with this property, so the child's
        // database work goes over TCP to this JVM's database.
        command.add("-Dstubs.oracle.url=" + remoteUrl);
        command.add("-Dcbx.backendLoginPassword=" + PASSWORD);
        command.add(JobLaucher.class.getName());
        command.add(schedulerName);
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        try {
            boolean ended = process.waitFor(120, TimeUnit.SECONDS);
            // The check on ended comes first, so exitValue, which throws on a process still
            // running, is only called once the process has ended.
            if (!ended || process.exitValue() != expectedExitCode) {
                System.out.println(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
            }
            assertTrue("JobLaucher did not end in time", ended);
            assertEquals(expectedExitCode, process.exitValue());
        } finally {
            // Kills a child still running after a timeout or a failed assert; on a process that
            // has already ended this has no effect.
            process.destroyForcibly();
            log.delete();
        }
    }

    /**
     * Opens a fresh connection as sa and binds value to the only parameter, so sql must have
     * exactly one '?'. It returns the first column of the first row, and a COUNT(*) query always
     * yields that row.
     */
    static int count(String sql, String value) throws Exception {
        Connection conn = DriverManager.getConnection(URL, "sa", "");
        try {
            PreparedStatement stmt = conn.prepareStatement(sql);
            stmt.setString(1, value);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            return rs.getInt(1);
        } finally {
            conn.close();
        }
    }

    /** status, lastRunStatus, lastStartOn and lastEndOn of the scheduler. */
    static String[] schedulerRun(String name) throws Exception {
        Connection conn = DriverManager.getConnection(URL, "sa", "");
        try {
            PreparedStatement stmt = conn.prepareStatement(
                    "SELECT STATUS, LAST_RUN_STATUS, LAST_START_ON, LAST_END_ON FROM CNT_SCHEDULER WHERE NAME = ?");
            stmt.setString(1, name);
            ResultSet rs = stmt.executeQuery();
            // Fails the test when no scheduler has this name; the times come back as strings, so
            // callers can only check them for null.
            assertTrue(rs.next());
            return new String[] {rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)};
        } finally {
            conn.close();
        }
    }
}
