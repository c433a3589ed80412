/*
 * Tests the password-policy, forgotten-password and reset actions, each run through
 * ActionDispatcher with no user logged in. setUp saves one active user in domain "/" with no
 * email, then sets its password. saveResetCode writes the ResetPassword record a reset request
 * would leave, with a chosen createdOn, so a test controls the code's age without sending mail.
 * Tests read the action's "result" value, and the @After logout clears any login a test made.
 */
package com.core.cbx.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.core.cbx.action.actionContext.ForgetPassword;
import com.core.cbx.action.actionContext.GetPasswordPolicy;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.ResetPassword;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.password.PasswordValidateResult;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Password recovery without a user login: the policy of a domain, the refusals of a forgotten-password
 * request that sends nothing, and a reset by verification code after which the new password logs
 * in and the code is spent.
 */
public class PasswordResetActionTest {

    /**
     * The one user these tests reset, referenced by setUp, saveResetCode and every ResetPassword.
     */
    private static final String LOGIN_ID = "amResetUser";

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        // The user is saved under a temporary system login, which the finally always releases, so
        // the tests themselves start with no login.
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntity user = DynamicEntityModel.createDynamicEntity("User");
            user.put("domainId", "/");
            user.put("loginId", LOGIN_ID);
            user.put("userName", "AM Reset User");
            user.put("locale", "en");
            user.put("status", "active");
            user.put("docStatus", "active");
            // No email is set on this user; aForgottenPasswordNeedsAKnownUserWithAnEmail depends
            // on that.
            user.put("isActive", Boolean.TRUE);
            user.put("defaultWorkingDomainId", "/");
            DynamicEntityModel.saveEntity(user);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
        // The password is set only after the user record exists.
        LoginTestSupport.setPlainPassword(LOGIN_ID, "Old-password-1");
    }

    @After
    public void logout() {
        // Runs after every test because aVerificationCodeResetsThePasswordOnce logs in.
        AuthenticationUtil.logout();
    }

    @Test
    public void thePolicyOfADomainIsReadWithoutALogin() throws Exception {
        GetPasswordPolicy policy = new GetPasswordPolicy("/");
        ActionDispatcher.execute(policy);
        // The policy of "/" requires at least 8 characters.
        assertEquals(Long.valueOf(8), ((DynamicEntity) policy.getResultValue("result")).getLong("minLength"));
    }

    @Test
    public void aForgottenPasswordNeedsAKnownUserWithAnEmail() throws Exception {
        ForgetPassword unknown = new ForgetPassword("amNoSuchUser");
        ActionDispatcher.execute(unknown);
        assertEquals(PasswordValidateResult.ERROR_USER_NOT_EXISTS, unknown.getResultValue("result"));

        // The user exists but has no email, so this request gets past the user check and stops at
        // the email check.
        ForgetPassword noEmail = new ForgetPassword(LOGIN_ID);
        ActionDispatcher.execute(noEmail);
        assertEquals(PasswordValidateResult.ERROR_USER_NOT_HAS_EMAIL, noEmail.getResultValue("result"));
    }

    @Test
    public void aVerificationCodeResetsThePasswordOnce() throws Exception {
        String code = saveResetCode(DateTime.now());

        // A mismatched confirmation is refused, and the same code still works for the reset that
        // follows.
        ResetPassword mismatch = new ResetPassword(code, LOGIN_ID, "New-password-2", "New-password-3");
        ActionDispatcher.execute(mismatch);
        assertEquals(PasswordValidateResult.ERROR_CONFIRM_PASSWORD_NOT_EQUAL, mismatch.getResultValue("result"));

        ResetPassword reset = new ResetPassword(code, LOGIN_ID, "New-password-2", "New-password-2");
        ActionDispatcher.execute(reset);
        assertEquals(PasswordValidateResult.SUCCESS, reset.getResultValue("result"));

        // Logging in with the new password proves the reset was stored.
        Login login = new Login(LOGIN_ID, "New-password-2");
        ActionDispatcher.execute(login);
        assertTrue(AuthenticationUtil.checkLogin());
        AuthenticationUtil.logout();

        // Reusing the spent code reports ERROR_RESET_PASSWORD_EXPIRED.
        ResetPassword again = new ResetPassword(code, LOGIN_ID, "New-password-4", "New-password-4");
        ActionDispatcher.execute(again);
        assertEquals(PasswordValidateResult.ERROR_RESET_PASSWORD_EXPIRED, again.getResultValue("result"));
    }

    @Test
    public void aVerificationCodeOlderThanTheResetIntervalResetsNothing() throws Exception {
        // the policy of "/" gives a code 1440 minutes
        ResetPassword reset = new ResetPassword(saveResetCode(DateTime.now().minusDays(2)), LOGIN_ID,
                "New-password-6", "New-password-6");
        ActionDispatcher.execute(reset);
        assertEquals(PasswordValidateResult.ERROR_RESET_PASSWORD_EXPIRED, reset.getResultValue("result"));
    }

    @Test
    public void anUnknownVerificationCodeResetsNothing() throws Exception {
        ResetPassword reset = new ResetPassword("amNoSuchCode", LOGIN_ID, "New-password-5", "New-password-5");
        ActionDispatcher.execute(reset);
        assertEquals(PasswordValidateResult.ERROR_RESET_PASSWORD_NOT_EXISTS, reset.getResultValue("result"));
    }

    @Test
    public void aVerificationCodeOfOneUserResetsNoOtherUsersPassword() throws Exception {
        // The code belongs to LOGIN_ID, so presenting it for "system" finds no code for that user.
        ResetPassword reset = new ResetPassword(saveResetCode(DateTime.now()), "system", "New-password-7",
                "New-password-7");
        ActionDispatcher.execute(reset);
        assertEquals(PasswordValidateResult.ERROR_RESET_PASSWORD_NOT_EXISTS, reset.getResultValue("result"));
    }

    /** The record a forgotten-password request leaves; its id is the code of the emailed link. */
    private static String saveResetCode(DateTime createdOn) throws Exception {
        // Under its own temporary system login, so it works whether or not a test is logged in.
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntity user = DynamicEntityModel.findUniqueEntityBy("User", "loginId", LOGIN_ID, false);
            DynamicEntity resetPassword = DynamicEntityModel.createDynamicEntity("ResetPassword");
            resetPassword.put("domainId", "/");
            resetPassword.put("userId", user.getId());
            resetPassword.put("createdOn", createdOn);
            resetPassword.put("docStatus", "active");
            DynamicEntityModel.saveEntity(resetPassword);
            // The id is assigned by the save; tests pass it to ResetPassword as the code.
            return resetPassword.getId();
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }
}
