/*
 * Logs the system user in through the action dispatcher, then checks three things in one test. The
 * working domains of the root include a sub-domain saved in setup, with the root listed last. The
 * navigation for module amOrder resolves to the mapped module and entry ids. Logout reports
 * success and leaves no login behind. Setup saves its data under a temporary system login that a
 * finally block always closes.
 */
package com.core.cbx.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.core.cbx.action.actionContext.FindModuleNavi;
import com.core.cbx.action.actionContext.GetWorkingDomain;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.Logout;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A session through the dispatcher: login, the working domains, the navigation of a module, and
 * logout.
 */
public class SessionNavigationActionTest {

    private static final String PASSWORD = "session-navigation-test-password";

    private static final String MODULE_ID = "amNaviModule";

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        // Gives the system user the password that the Login action in the test authenticates with.
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntity domain = DynamicEntityModel.createDynamicEntity("Domain");
            domain.setId("amSubDomain");
            domain.put("domainId", "amSubDomain");
            domain.put("name", "AM Sub Domain");
            // The sub-domain's parent is the root, and the test expects it among the working
            // domains of "/".
            domain.put("parentId", "/");
            DynamicEntityModel.saveEntity(domain);

            DynamicEntity map = DynamicEntityModel.createDynamicEntity("ModuleNaviMap");
            // The mapping is stored under the root domain, and FindModuleNavi is given only the
            // module name.
            map.put("domainId", "/");
            map.put("module", "amOrder");
            map.put("naviModuleId", MODULE_ID);
            map.put("naviEntryId", "amOrders");
            DynamicEntityModel.saveEntity(map);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    @After
    public void logout() {
        // Runs after each test, including a failing one, so a session left open before the Logout
        // step does not leak into other tests.
        AuthenticationUtil.logout();
    }

    @Test
    public void aSessionFindsItsDomainsAndNavigationAndLogsOut() throws Exception {
        ActionDispatcher.execute(new Login("system", PASSWORD));

        GetWorkingDomain domains = new GetWorkingDomain("/");
        ActionDispatcher.execute(domains);
        List<String> domainIds = new ArrayList<String>();
        // The result is cast to a list of domain entities without a check, and only their ids are
        // kept.
        for (DynamicEntity domain : (List<DynamicEntity>) domains.getResultValue("result")) {
            domainIds.add(domain.getId());
        }
        assertTrue(domainIds.contains("amSubDomain"));
        // The root itself is expected as the last element of the list.
        assertEquals("/", domainIds.get(domainIds.size() - 1));

        FindModuleNavi navi = new FindModuleNavi("amOrder");
        ActionDispatcher.execute(navi);
        // The result is a two-element array: the navigation module id, then the entry id.
        assertArrayEquals(new String[] {MODULE_ID, "amOrders"}, (String[]) navi.getResultValue("result"));

        Logout logout = new Logout();
        ActionDispatcher.execute(logout);
        assertEquals("success", logout.getResultValue("result"));
        // Confirms that the Logout action ended the session, not only that it returned "success".
        assertFalse(AuthenticationUtil.checkLogin());
    }
}
