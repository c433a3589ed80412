/*
 * Drives the Login and AddToFavorite actions through ActionDispatcher and checks the session state
 * they leave behind in AuthenticationUtil. The class boots the environment once and sets a known
 * password for "system". Each test logs in as needed and is logged out after. The favorite test
 * also queries the stored Favorite rows under a temporary system login. Other tests cover nested
 * temporary logins, the release of earlier locks at login, and the failure cases of a wrong
 * password and of no login.
 */
package com.core.cbx.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.action.actionContext.AddToFavorite;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.locking.service.DocLockManager;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;
import com.core.cbx.security.user.CntUser;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The login action and a favorites action run through the dispatcher, mapped by the ActionMap rows.
 */
public class ActionDispatcherTest {

    private static final String PASSWORD = "dispatcher-test-password";

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        // Sets the password of "system" to a known value once, so every test can log in through
        // the real action.
        LoginTestSupport.setPlainPassword("system", PASSWORD);
    }

    @After
    public void logout() {
        // Runs after each test, including the ones that never logged in.
        AuthenticationUtil.logout();
    }

    @Test
    public void aLoggedInUserAddsAFavoriteOnce() throws Exception {
        Login login = new Login("system", PASSWORD);
        ActionDispatcher.execute(login);
        // Login reports "success" under the "result" key, and the session then counts as logged
        // in.
        assertEquals("success", login.getResultValue("result"));
        assertTrue(AuthenticationUtil.checkLogin());

        AddToFavorite add = new AddToFavorite("favodoc", "vpo", "PO 0001", "po-0001");
        ActionDispatcher.execute(add);
        assertEquals(AddToFavorite.RESULT_SUCCESS, add.getResultValue("result"));

        // The same four arguments a second time give RESULT_EXISTING instead of a second favorite.
        AddToFavorite again = new AddToFavorite("favodoc", "vpo", "PO 0001", "po-0001");
        ActionDispatcher.execute(again);
        assertEquals(AddToFavorite.RESULT_EXISTING, again.getResultValue("result"));

        Criterion criterion = new Criterion("Favorite");
        criterion.addRestriction(Restriction.eq("refId", "po-0001"));
        // The count is read under a temporary system login and undone in finally, so the query
        // does not depend on the rights of the logged-in user. One row for "po-0001" shows the
        // repeat did not store a duplicate.
        AuthenticationUtil.systemTempLogin();
        try {
            assertEquals(1, DynamicEntityModel.findEntities(criterion, false).size());
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    @Test
    public void nestedTemporarySystemLoginsGiveTheLoggedInUserBack() throws Exception {
        ActionDispatcher.execute(new Login("system", PASSWORD));
        CntUser user = AuthenticationUtil.getUser();
        // Two nested temporary logins followed by two logouts must restore the very same user
        // object, not just a user with the same name.
        AuthenticationUtil.systemTempLogin();
        AuthenticationUtil.systemTempLogin();
        AuthenticationUtil.systemTempLogout();
        AuthenticationUtil.systemTempLogout();
        assertSame(user, AuthenticationUtil.getUser());
        assertTrue(AuthenticationUtil.checkLogin());
    }

    @Test
    public void aLoginReleasesTheLocksOfItsUser() throws Exception {
        String userId = "b2c7e3a0d1f44e5a9c6b8d7e0f1a2b3c";
        // A lock is taken under this user id with a session other than the one the login creates.
        // The login of "system" below is then expected to remove it.
        assertTrue(DocLockManager.lock("po-0003", "vpo", userId, "earlier-session"));
        assertTrue(DocLockManager.isLockedByUser("po-0003", userId));

        ActionDispatcher.execute(new Login("system", PASSWORD));
        assertNull(DocLockManager.getDocLock("po-0003"));
    }

    @Test
    public void aWrongPasswordDoesNotLogIn() {
        try {
            // A wrong password makes the dispatcher throw ActionException, and no user is set in
            // the session.
            ActionDispatcher.execute(new Login("system", "not-the-password"));
            fail("logged in with a wrong password");
        } catch (ActionException e) {
            assertNull(AuthenticationUtil.getUser());
        }
    }

    @Test
    public void aFavoriteNeedsALogin() {
        try {
            // With no login, the favorite action throws ActionException, and the check afterwards
            // confirms still no one is logged in.
            ActionDispatcher.execute(new AddToFavorite("favodoc", "vpo", "PO 0002", "po-0002"));
            fail("added a favorite without a login");
        } catch (ActionException e) {
            assertFalse(AuthenticationUtil.checkLogin());
        }
    }
}
