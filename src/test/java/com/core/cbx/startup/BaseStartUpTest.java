package com.core.cbx.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.RunScript;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Boots the server against a fresh in-memory stand-in database built from db/schema.sql and
 * db/data.sql, then runs the data layer through its own SQL.
 */
public class BaseStartUpTest {

    /** The URL of src/main/resources/DBSetting.properties. */
    private static final String URL =
            "jdbc:h2:mem:cbx;MODE=Oracle;NON_KEYWORDS=KEY,VALUE,OFFSET,CURRENT_ROLE;DB_CLOSE_DELAY=-1";

    /**
     * Set only by boot(), which is synchronized, so the scripts and the boot run once a JVM
     * however many test classes call boot(). The in-memory database outlives its connections
     * (DB_CLOSE_DELAY=-1), so a second run would hit the database already built.
     */
    private static boolean booted;

    /** Builds the database and runs the boot, once a test run; other tests that need it call it too. */
    @BeforeClass
    public static synchronized void boot() throws Exception {
        if (!booted) {
            // The schema comes first because data.sql fills its tables.
            RunScript.execute(URL, "sa", "", "classpath:db/schema.sql", StandardCharsets.UTF_8, false);
            RunScript.execute(URL, "sa", "", "classpath:db/data.sql", StandardCharsets.UTF_8, false);
            // BaseStartUp runs after the data is in; startUpLoadsTheRootDomainSettings expects
            // sys.mode of domain "/" to be loaded by it.
            BaseStartUp.run();
            // Set only after all three steps succeed, so a failed boot is tried again by the next
            // caller.
            booted = true;
        }
    }

    @Test
    public void startUpLoadsTheRootDomainSettings() throws Exception {
        assertEquals("dev", com.core.cbx.conf.service.SystemConfigManager.getInstance().getConfigValue("sys.mode", "/"));
    }

    @Test
    public void savesFindsUpdatesAndDeletesAnEntityWithChildren() throws Exception {
        // The data layer runs as the system user here; the finally ends that login even when an
        // assertion fails.
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntity view = DynamicEntityModel.createDynamicEntity("View");
            view.put("name", "openOrders");
            view.put("title", "Open orders");
            view.put("custText1", "custom value");
            List<DynamicEntity> columns = new ArrayList<DynamicEntity>();
            for (String fieldId : new String[] {"refNo", "status"}) {
                DynamicEntity column = DynamicEntityModel.createDynamicEntity("ViewColumn");
                column.put("fieldId", fieldId);
                columns.add(column);
            }
            view.put("columns", columns);
            DynamicEntityModel.saveEntity(view);

            DynamicEntity found = findByName("openOrders");
            assertNotNull(found);
            assertEquals("custom value", found.getString("custText1"));
            assertEquals(2, found.getEntityCollection("columns").size());

            found.setInitiated();
            found.putValue("title", "All open orders");
            DynamicEntityModel.saveEntity(found);
            assertEquals("All open orders", findByName("openOrders").getString("title"));

            DynamicEntityModel.deleteEntity(findByName("openOrders"));
            assertNull(findByName("openOrders"));
            // The delete must take both columns with the view; this holds only while no other
            // ViewColumn row exists in the database.
            assertTrue(DynamicEntityModel.findEntities(new Criterion("ViewColumn"), false).isEmpty());
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    private static DynamicEntity findByName(String name) throws Exception {
        Criterion criterion = new Criterion("View");
        criterion.addRestriction(Restriction.eq("name", name));
        // Gives null when no view has the name, which the check after the delete relies on.
        return DynamicEntityModel.findUniqueBy(criterion, true);
    }
}
