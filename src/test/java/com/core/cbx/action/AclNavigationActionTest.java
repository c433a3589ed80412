/*
 * Checks that the navigation a user loads is filtered by the UI rules attached to the roles that
 * user holds. The one-time setup runs under a temporary system login. It saves a navigation module
 * with two entries, appends two UI rules for the administrator role to the stored navi access
 * object, and saves a user who has no role. It then clears the ACL cache and sets known passwords.
 * Each test logs in through the dispatcher, reads module and entry ids through the two load
 * actions, and is logged out afterwards.
 */
package com.core.cbx.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.action.actionContext.LoadNaviEntries;
import com.core.cbx.action.actionContext.LoadNaviModules;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;
import com.core.cbx.security.acl.AclHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The navigation a user loads through the dispatcher is filtered by the UI rules of its roles: the
 * seeded administrator role of system, given rules for a module and one of its two entries, shows
 * that module and entry; a user without a role sees neither.
 */
public class AclNavigationActionTest {

    /**
     * Shared password given to both "system" and the role-less user in setup, so each test can log
     * in through the real Login action.
     */
    private static final String PASSWORD = "acl-navigation-test-password";

    private static final String MODULE_ID = "aclNaviModule";

    private static final String NO_ROLE_USER = "aclNoRoleUser";

    /**
     * Id of the stored access object whose objectId is "navi". It is kept after setup so a test
     * can check that the logged-in user holds a rule for it.
     */
    private static String naviAccessObjectId;

    @BeforeClass
    public static void setUp() throws Exception {
        // The environment is booted before any entity is saved. The temporary system login lets
        // the saves below run without a real user session.
        LoginTestSupport.boot();
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntity module = DynamicEntityModel.createDynamicEntity("NaviModule");
            module.setId(MODULE_ID);
            module.put("domainId", "/");
            module.put("label", "ACL Module");
            module.put("seq", 1);
            // Two entries with seq 1 and 2. Only "aclOrders" gets a rule below, so "aclReports" is
            // the entry that must be filtered out.
            module.put("entries", Arrays.asList(entry("aclOrders", 1), entry("aclReports", 2)));
            DynamicEntityModel.saveEntity(module);

            // the administrator role shows the module and its first entry
            String roleId = DynamicEntityModel.findUniqueEntityBy("Role", "name", "ADMINISTRATOR", false).getId();
            String anyId = DynamicEntityModel.findUniqueEntityBy("Condition", "name", "$ANY", false).getId();
            // The navi access object is found by its objectId and then fully loaded, so its
            // existing ruleUi collection can be read and extended.
            naviAccessObjectId = DynamicEntityModel.findUniqueEntityBy("AccessObject", "objectId", "navi", false).getId();
            DynamicEntity accessObject = DynamicEntityModel.getFullEntity("AccessObject", naviAccessObjectId);
            // The stored rules are copied into a new list and the two new rules are appended.
            // Putting back only the new ones would replace the rules already on the access object.
            List<DynamicEntity> rules = new ArrayList<DynamicEntity>(accessObject.getEntityCollection("ruleUi"));
            // A rule on "ui.<moduleId>" shows the module. A rule on "ui.<moduleId>.<entryId>"
            // shows that one entry, as the entry test expects.
            rules.add(uiRule(roleId, anyId, "ui." + MODULE_ID));
            rules.add(uiRule(roleId, anyId, "ui." + MODULE_ID + ".aclOrders"));
            accessObject.put("ruleUi", rules);
            DynamicEntityModel.saveEntity(accessObject);

            // This user is saved with no role field, so no UI rule can match it; the second test
            // relies on that.
            DynamicEntity user = DynamicEntityModel.createDynamicEntity("User");
            user.put("domainId", "/");
            user.put("loginId", NO_ROLE_USER);
            user.put("userName", "No Role");
            user.put("docStatus", "active");
            user.put("defaultWorkingDomainId", "/");
            DynamicEntityModel.saveEntity(user);
        } finally {
            // The temporary system login is undone even if a save fails, so the tests below start
            // with no user logged in.
            AuthenticationUtil.systemTempLogout();
        }
        // the stored rules of every user are rebuilt at the next login
        AclHelper.clearSystemACLCache();
        // Passwords are set after setup so both logins in the tests can use PASSWORD.
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        LoginTestSupport.setPlainPassword(NO_ROLE_USER, PASSWORD);
    }

    @After
    public void logout() {
        // Logging out after every test keeps the login of one test from leaking into the next.
        AuthenticationUtil.logout();
    }

    @Test
    public void systemLoadsTheModuleAndEntryItsRoleShows() throws Exception {
        ActionDispatcher.execute(new Login("system", PASSWORD));
        // After a real login the user carries a rule for the navi access object, which shows the
        // rebuilt ACL includes the rules added in setup.
        assertNotNull(AuthenticationUtil.getUser().getAccesObjRule(naviAccessObjectId));

        assertTrue(moduleIds().contains(MODULE_ID));
        // Exactly one entry is expected: "aclOrders" has a rule, while "aclReports" has none and
        // is dropped.
        assertEquals(Arrays.asList("aclOrders"), entryIds());
    }

    @Test
    public void aUserWithoutARoleGetsNoNavigation() throws Exception {
        ActionDispatcher.execute(new Login(NO_ROLE_USER, PASSWORD));

        assertFalse(moduleIds().contains(MODULE_ID));
        // With no role, the entry list of the module comes back empty rather than failing.
        assertTrue(entryIds().isEmpty());
    }

    @SuppressWarnings("unchecked")
    private static List<String> moduleIds() throws Exception {
        LoadNaviModules load = new LoadNaviModules();
        ActionDispatcher.execute(load);
        List<String> ids = new ArrayList<String>();
        for (DynamicEntity module : (List<DynamicEntity>) load.getResultValue("result")) {
            ids.add(module.getId());
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    private static List<String> entryIds() throws Exception {
        LoadNaviEntries load = new LoadNaviEntries(MODULE_ID);
        ActionDispatcher.execute(load);
        List<String> ids = new ArrayList<String>();
        for (DynamicEntity entry : (List<DynamicEntity>) load.getResultValue("result")) {
            ids.add(entry.getString("naviEntryId"));
        }
        return ids;
    }

    /**
     * Builds an unsaved NaviEntry of type "Entry" in the root domain. It is saved only as part of
     * its module.
     */
    private static DynamicEntity entry(String naviEntryId, int seq) throws Exception {
        DynamicEntity entry = DynamicEntityModel.createDynamicEntity("NaviEntry");
        entry.put("domainId", "/");
        entry.put("naviEntryId", naviEntryId);
        entry.put("type", "Entry");
        entry.put("seq", seq);
        return entry;
    }

    /**
     * Builds an unsaved RuleUi that ties a role and a condition to a UI id with access right 1. It
     * is saved when the access object it is put on is saved.
     */
    private static DynamicEntity uiRule(String roleId, String conditionId, String uiId) throws Exception {
        DynamicEntity rule = DynamicEntityModel.createDynamicEntity("RuleUi");
        rule.put("domainId", "/");
        rule.put("roleId", roleId);
        rule.put("conditionId", conditionId);
        rule.put("uiId", uiId);
        rule.put("accessRight", 1);
        return rule;
    }
}
