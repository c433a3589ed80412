/*
 * Before each test it builds a fresh on-disk H2 database in Oracle mode in a temporary folder,
 * loading the schema script and then the data script. The test seeds two views, their custom rows
 * and two columns of the first over JDBC. It writes a properties file naming the domain, both
 * views, an output folder, overwrite and the import user, then runs DeployTool export in a child
 * JVM. After that it damages the rows (changes a title, deletes a column, deletes the second view
 * and its custom row), runs import, and checks that each row is back. update and query open and
 * close a connection per statement.
 */
package com.core.cbx.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.h2.tools.RunScript;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs DeployTool the way its users do: a JVM of its own per command (main ends with System.exit),
 * against a stand-in database on disk built from db/schema.sql and db/data.sql.
 */
public class DeployToolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JDBC URL of the on-disk database, passed to the child JVM as the stubs.oracle.url system
     * property.
     */
    private String url;

    @Before
    public void createDatabase() throws Exception {
        // NON_KEYWORDS lets names such as KEY and VALUE be used as plain identifiers.
        url = "jdbc:h2:" + new File(tmp.getRoot(), "cbx").getAbsolutePath()
                + ";MODE=Oracle;NON_KEYWORDS=KEY,VALUE,OFFSET,CURRENT_ROLE";
        // Schema first, then data, since the data script inserts into the schema's tables.
        RunScript.execute(url, "sa", "", "classpath:db/schema.sql", StandardCharsets.UTF_8, false);
        RunScript.execute(url, "sa", "", "classpath:db/data.sql", StandardCharsets.UTF_8, false);
    }

    @Test
    public void importRestoresTheExportedViewsOverChangedAndDeletedRows() throws Exception {
        update("INSERT INTO CNT_VIEW (ID, REVISION, ENTITY_VERSION, DOMAIN_ID, HUB_DOMAIN_ID, REF_NO, NAME, TITLE, IS_LATEST)"
                + " VALUES (?, 1, 1, '/', '/', ?, ?, ?, 1)", "v1", "VIEW-1", "openOrders", "Open orders");
        update("INSERT INTO CNT_VIEW (ID, REVISION, ENTITY_VERSION, DOMAIN_ID, HUB_DOMAIN_ID, REF_NO, NAME, TITLE, IS_LATEST)"
                + " VALUES (?, 1, 1, '/', '/', ?, ?, ?, 1)", "v2", "VIEW-2", "allOrders", "All orders");
        update("INSERT INTO CNT_VIEW_CUST (ID, DOMAIN_ID, REF_ENTITY_NAME) VALUES (?, '/', 'View')", "v1");
        update("INSERT INTO CNT_VIEW_CUST (ID, DOMAIN_ID, REF_ENTITY_NAME, CUST_TEXT1) VALUES (?, '/', 'View', ?)",
                "v2", "custom value");
        // Gives view v1 two columns, with ids v1-refNo and v1-status.
        for (String field : new String[] {"refNo", "status"}) {
            update("INSERT INTO CNT_VIEW_COLUMN (ID, REVISION, ENTITY_VERSION, DOMAIN_ID, HUB_DOMAIN_ID, VIEW_ID, FIELD_ID)"
                    + " VALUES (?, 1, 1, '/', '/', 'v1', ?)", "v1-" + field, field);
        }
        File objects = tmp.newFolder("objects");
        Properties config = new Properties();
        config.setProperty("deploy.domain", "/");
        config.setProperty("deploy.object", "View:: VIEW-1 : VIEW-2");
        config.setProperty("deploy.objectPath", objects.getAbsolutePath());
        config.setProperty("deploy.overwrite", "true");
        config.setProperty("deploy.importUser", "deployer");
        File configFile = tmp.newFile("deploy.properties");
        OutputStream out = new FileOutputStream(configFile);
        try {
            config.store(out, null);
        } finally {
            out.close();
        }

        runDeployTool(configFile, "export");
        // One exported file in the objects folder holds both views.
        assertEquals(1, objects.list().length);

        update("UPDATE CNT_VIEW SET TITLE = ? WHERE ID = ?", "Changed", "v1");
        update("DELETE FROM CNT_VIEW_COLUMN WHERE ID = ?", "v1-status");
        update("DELETE FROM CNT_VIEW_CUST WHERE ID = ?", "v2");
        update("DELETE FROM CNT_VIEW WHERE ID = ?", "v2");

        runDeployTool(configFile, "import");
        assertEquals("Open orders", query("SELECT TITLE FROM CNT_VIEW WHERE ID = 'v1'"));
        // COUNT(*) comes back through getString, hence the string "2".
        assertEquals("2", query("SELECT COUNT(*) FROM CNT_VIEW_COLUMN WHERE VIEW_ID = 'v1'"));
        assertEquals("All orders", query("SELECT TITLE FROM CNT_VIEW WHERE ID = 'v2'"));
        // The custom row of the deleted view is restored together with it.
        assertEquals("custom value", query("SELECT CUST_TEXT1 FROM CNT_VIEW_CUST WHERE ID = 'v2'"));
    }

    private void runDeployTool(File configFile, String command) throws Exception {
        File log = new File(tmp.getRoot(), command + ".log");
        // Starts the same java binary with this JVM's classpath; the child runs in the temporary
        // folder and writes stdout and stderr into command.log.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dstubs.oracle.url=" + url,
                "-Ddeploy.configuration=" + configFile.getAbsolutePath(), DeployTool.class.getName(), command)
                .directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
        // Waits up to 120 seconds; a tool still running is killed, and the assertTrue below then
        // fails.
        boolean ended = process.waitFor(120, TimeUnit.SECONDS);
        if (!ended) {
            process.destroyForcibly();
        }
        // The log is read before the asserts so that each failure message carries the tool's
        // output.
        String output = command + " output:\n" + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(output, ended);
        assertEquals(output, 0, process.exitValue());
    }

    private void update(String sql, String... values) throws Exception {
        Connection connection = DriverManager.getConnection(url, "sa", "");
        try {
            PreparedStatement statement = connection.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are 1-based, so values[0] binds to the first placeholder.
                statement.setString(i + 1, values[i]);
            }
            statement.executeUpdate();
        } finally {
            connection.close();
        }
    }

    private String query(String sql) throws Exception {
        Connection connection = DriverManager.getConnection(url, "sa", "");
        try {
            ResultSet result = connection.createStatement().executeQuery(sql);
            // First column of the first row, or null when the query returns no rows.
            return result.next() ? result.getString(1) : null;
        } finally {
            connection.close();
        }
    }
}
