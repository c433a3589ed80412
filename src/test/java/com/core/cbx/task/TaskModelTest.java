/*
 * Sets -Dcbx.backendLoginPassword and the system user's plain password to the same value before
 * backendLogin runs. The test then expects the current user to be system in domain "/", and
 * tearDown logs out.
 */
package com.core.cbx.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The backend login of the launchers, with the password given as -Dcbx.backendLoginPassword.
 */
public class TaskModelTest {

    private static final String PASSWORD = "backend-test-password";

    @BeforeClass
    public static void setUp() throws Exception {
        System.setProperty("cbx.backendLoginPassword", PASSWORD);
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
    }

    @AfterClass
    public static void tearDown() {
        AuthenticationUtil.logout();
    }

    @Test
    public void backendLoginLogsInTheSystemUser() throws Exception {
        TaskModel.backendLogin();
        assertTrue(AuthenticationUtil.checkLogin());
        assertEquals("system@/", AuthenticationUtil.getUser().getUsername());
    }
}
