/*
 * Runs notification actions end to end against a real SMTP server and message broker, and checks
 * the mail that arrives. The class setup boots the backend, starts a GreenMail SMTP server and a
 * broker listener for the email notification command type, then saves two users with mail
 * addresses. Tests dispatch actions through ActionDispatcher, then poll the mail server with
 * awaitMail and pull tokens or codes out of the first body part with regular expressions. Reads
 * and saves that need rights go through a temporary system login that is released in a finally
 * block. An @After logout makes every test start with no user on the thread.
 */
package com.core.cbx.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.action.actionContext.DelInbox;
import com.core.cbx.action.actionContext.ForgetPassword;
import com.core.cbx.action.actionContext.GetBasketDoc;
import com.core.cbx.action.actionContext.GetMessageDoc;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.RequestRegisterIp;
import com.core.cbx.action.actionContext.ResetPassword;
import com.core.cbx.action.actionContext.UserRegisterIp;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.command.TestBroker;
import com.core.cbx.command.handler.EmailNotificationHandler;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.password.PasswordValidateResult;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;
import com.core.cbx.security.user.CntUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.hornetq.core.server.embedded.EmbeddedHornetQ;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Notifications and the mail they send: the notification of an action is saved and its
 * EMAILNOTIFICATION command travels through a broker started here (where the "JMS Settings" of
 * db/data.sql point, localhost:5445) and the command listener of db/data.sql to
 * EmailNotificationHandler, which sends it to the SMTP server of the "Mail Settings"
 * (127.0.0.1:3025), a GreenMail server of this test.
 * Also the inbox of a logged-in user.
 */
public class NotificationActionsTest {

    /** The same password as the other tests of the backend login, which share TaskModel. */
    private static final String PASSWORD = "backend-test-password";

    /**
     * Receives the IP registration mail, and its regIps collection is read back after the token is
     * used.
     */
    private static final String IP_USER = "amIpUser";

    private static final String IP_USER_EMAIL = "am.ip.user@mail.test";

    /**
     * Receives the password reset mail, and is later logged in with the new password.
     */
    private static final String RESET_USER = "amMailResetUser";

    private static final String RESET_USER_EMAIL = "am.reset.user@mail.test";

    /**
     * One server is shared by every test, so mail from earlier tests stays until the reset test
     * purges it.
     */
    private static GreenMail mailServer;

    private static EmbeddedHornetQ broker;

    /**
     * The SMTP server and the broker listener are started before any test dispatches an action
     * that mails, and both users are saved with their addresses so awaitMail can match the
     * recipient.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.bootBackend(PASSWORD);
        mailServer = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mailServer.start();
        broker = TestBroker.startListener(EmailNotificationHandler.COMMAND_TYPE);
        saveUser(IP_USER, IP_USER_EMAIL);
        saveUser(RESET_USER, RESET_USER_EMAIL);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        AuthenticationUtil.logout();
        TestBroker.stopListener(broker);
        // The null check covers a setUp that failed before the server was created.
        if (mailServer != null) {
            mailServer.stop();
        }
    }

    /**
     * Each test must leave the thread with no user, which the forgotten password test asserts on
     * entry.
     */
    @After
    public void logout() {
        AuthenticationUtil.logout();
    }

    @Test
    public void anIpRegistrationMailsItsLinkWhoseTokenRegistersTheIpOnce() throws Exception {
        CntUser user = new CntUser(findUser(IP_USER));
        // The request carries the IP and the link base, and the mailed body is expected to contain
        // "registerIp?token=" followed by the token.
        ActionDispatcher.execute(new RequestRegisterIp(user, "127.0.0.5", "http://localhost/registerIp"));

        MimeMessage mail = awaitMail(IP_USER_EMAIL, "Register the IP address 127.0.0.5");
        assertEquals(IP_USER_EMAIL, mail.getRecipients(Message.RecipientType.TO)[0].toString());
        Matcher link = Pattern.compile("registerIp\\?token=([0-9a-zA-Z-]+)").matcher(body(mail));
        assertTrue(link.find());

        // findUser reloads the full user entity afterwards, so regIps reflects the registration
        // just made and not the entity read at the start of the test.
        ActionDispatcher.execute(new UserRegisterIp(link.group(1)));
        List<String> ips = new ArrayList<String>();
        for (DynamicEntity regIp : findUser(IP_USER).getEntityCollection("regIps")) {
            ips.add(regIp.getString("regIp"));
        }
        assertEquals(Arrays.asList("127.0.0.5"), ips);

        // A second use of the same token must raise an ActionException with this id.
        assertRefused("014001", new UserRegisterIp(link.group(1)));
    }

    @Test
    public void aFailedIpRegistrationLeavesNoUserOnTheThread() throws Exception {
        CntUser user = new CntUser(findUser(IP_USER));
        // longer than the 1000 characters of its column
        assertRefused("000001", new RequestRegisterIp(user, StringUtils.repeat("1", 1200), "http://localhost/registerIp"));
        // The refused action must still undo any login it made on the thread.
        assertNull(AuthenticationUtil.getUser());
    }

    @Test
    public void anExpiredTokenIsRefused() throws Exception {
        // read first: a temporary login inside another one outlives both
        DynamicEntity user = findUser(IP_USER);
        AuthenticationUtil.systemTempLogin();
        DynamicEntity token = DynamicEntityModel.createDynamicEntity("RegisterToken");
        try {
            token.put("domainId", "/");
            token.put("userId", user);
            token.put("token", "am-expired-token");
            token.put("regIp", "127.0.0.6");
            // The expiry is set one day before now, so the token is already expired when it is
            // used.
            token.put("expireTime", DateTime.now().plusDays(-1));
            DynamicEntityModel.saveEntity(token);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }

        assertRefused("014002", new UserRegisterIp("am-expired-token"));
    }

    /** With nobody logged in, as on the login page. */
    @Test
    public void aForgottenPasswordMailsTheLinkOfTheOnlyActiveCodeWhichResetsThePassword() throws Exception {
        // Holds because of the @After logout, whatever order the tests run in.
        assertNull(AuthenticationUtil.getUser());
        ForgetPassword first = new ForgetPassword(RESET_USER);
        ActionDispatcher.execute(first);
        assertEquals(PasswordValidateResult.SUCCESS, first.getResultValue("result"));
        String firstCode = resetCode(awaitMail(RESET_USER_EMAIL, "Reset your password"));

        // Without the purge, the second awaitMail would return the first mail, which has the same
        // subject and recipient.
        mailServer.purgeEmailFromAllMailboxes();
        ActionDispatcher.execute(new ForgetPassword(RESET_USER));
        String secondCode = resetCode(awaitMail(RESET_USER_EMAIL, "Reset your password"));

        // A second request issues a new code and marks the first one inactive, as
        // resetPasswordStatus reads back from each ResetPassword entity's docStatus.
        assertFalse(firstCode.equals(secondCode));
        assertEquals("inactive", resetPasswordStatus(firstCode));
        assertEquals("active", resetPasswordStatus(secondCode));

        // The new password and its confirmation are the same.
        ResetPassword reset = new ResetPassword(secondCode, RESET_USER, "Reset-password-2", "Reset-password-2");
        ActionDispatcher.execute(reset);
        assertEquals(PasswordValidateResult.SUCCESS, reset.getResultValue("result"));
        // Logging in with the new password proves the reset took effect.
        ActionDispatcher.execute(new Login(RESET_USER, "Reset-password-2"));
        assertTrue(AuthenticationUtil.checkLogin());
    }

    @Test
    public void theInboxCountsAndDeletesOnlyTheNotificationsOfItsUser() throws Exception {
        // The system password was set to PASSWORD by bootBackend.
        ActionDispatcher.execute(new Login("system", PASSWORD));
        String systemId = AuthenticationUtil.getUser().getId();
        String otherId = findUser(IP_USER).getId();
        // Totals are read first so the assertions only compare differences and do not depend on
        // notifications left by other tests.
        long before = inboxTotal(systemId);
        long otherBefore = inboxTotal(otherId);

        saveInboxNotification(systemId);
        String deleted = saveInboxNotification(systemId);
        String otherUsers = saveInboxNotification(otherId);
        assertEquals(before + 2, inboxTotal(systemId));

        // The list holds one of the system user's notifications, one of another user's, and a
        // quoted string that matches no id. Only the first is removed, so the system total falls
        // from before+2 to before+1 and the other user's total stays at otherBefore+1.
        ActionDispatcher.execute(new DelInbox(Arrays.asList(deleted, otherUsers, "am' OR '1'='1")));
        assertEquals(before + 1, inboxTotal(systemId));
        assertEquals(otherBefore + 1, inboxTotal(otherId));
    }

    @Test
    public void theBasketOfAUserListsItsCatalogWithQuotationAndCostSheet() throws Exception {
        ActionDispatcher.execute(new Login("system", PASSWORD));
        // These saves run under the system login made above, not under saveAsSystem.
        DynamicEntity catalog = save("Catalog", "catalogName", "AM basket catalog");
        DynamicEntity vq = save("Vq", "vqNo", "AM-VQ-1");
        DynamicEntity costSheet = DynamicEntityModel.createDynamicEntity("CostSheet");
        costSheet.put("domainId", "/");
        costSheet.put("costSheetNo", "AM-CS-1");
        // The cost sheet points at the quotation through docId and is flagged latest. The entry is
        // expected to expose it as vq.costSheet.
        costSheet.put("docId", vq.getId());
        costSheet.put("isLatest", Boolean.TRUE);
        DynamicEntityModel.saveEntity(costSheet);
        // baskets belong to the user who saves them, kept as "system@/"
        DynamicEntity basket = saveBasket(catalog.getId(), vq.getId());

        // Lists the baskets of the login id "system" in the domain "/".
        GetBasketDoc baskets = new GetBasketDoc("system", "/");
        ActionDispatcher.execute(baskets);
        @SuppressWarnings("unchecked")
        List<DynamicEntity> entries = (List<DynamicEntity>) baskets.getResultValue("result");
        assertEquals(1, entries.size());
        DynamicEntity entry = entries.get(0);
        assertEquals("AM basket catalog", entry.getString("catalogName"));
        assertEquals(basket.getId(), entry.getEntity("basket").getId());
        assertEquals("AM-VQ-1", entry.getEntity("vq").getString("vqNo"));
        assertEquals(costSheet.getId(), entry.getEntity("vq").getEntity("costSheet").getId());
    }

    /**
     * Saves a root-domain entity with a single field under whatever login is on the thread.
     */
    private static DynamicEntity save(String entityName, String field, String value) throws Exception {
        DynamicEntity entity = DynamicEntityModel.createDynamicEntity(entityName);
        entity.put("domainId", "/");
        entity.put(field, value);
        DynamicEntityModel.saveEntity(entity);
        return entity;
    }

    private static DynamicEntity saveBasket(String catalogId, String vqId) throws Exception {
        DynamicEntity basket = DynamicEntityModel.createDynamicEntity("Basket");
        basket.put("domainId", "/");
        basket.put("catalogId", catalogId);
        basket.put("vqId", vqId);
        basket.put("costSheetNo", "AM-CS-1");
        DynamicEntityModel.saveEntity(basket);
        return basket;
    }

    /** The first mail to the address with the subject, waiting up to 30 s for it. */
    private static MimeMessage awaitMail(String to, String subject) throws Exception {
        // Makes 300 polls, 100 ms apart. Each poll scans every message received so far, matching
        // the subject exactly and comparing only the first recipient.
        for (int i = 0; i < 300; i++) {
            for (MimeMessage mail : mailServer.getReceivedMessages()) {
                if (subject.equals(mail.getSubject()) && to.equals(mail.getAllRecipients()[0].toString())) {
                    return mail;
                }
            }
            Thread.sleep(100);
        }
        // fail throws an AssertionError, so the following return only satisfies the compiler.
        fail("no mail \"" + subject + "\" to " + to);
        return null;
    }

    private static String body(MimeMessage mail) throws Exception {
        // Expects a multipart mail whose first part holds text. Any other shape throws a
        // ClassCastException.
        return (String) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent();
    }

    private static String resetCode(MimeMessage mail) throws Exception {
        // Captures the value after "?vc=". For example, "...?vc=9f-3a" yields "9f-3a".
        Matcher link = Pattern.compile("\\?vc=([0-9a-zA-Z-]+)").matcher(body(mail));
        assertTrue(link.find());
        return link.group(1);
    }

    /**
     * The reset code is the id of its ResetPassword entity, and the entity must exist.
     */
    private static String resetPasswordStatus(String code) throws Exception {
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntity resetPassword = DynamicEntityModel.findUniqueEntityBy("ResetPassword", "id", code, false);
            assertNotNull(resetPassword);
            return resetPassword.getString("docStatus");
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    /**
     * The AssertionError from fail is not an ActionException, so it propagates. Any other
     * exception from the action propagates as well.
     */
    private static void assertRefused(String errorId, ActionContext context) throws Exception {
        try {
            ActionDispatcher.execute(context);
            fail("not refused: " + errorId);
        } catch (ActionException e) {
            assertEquals(errorId, e.getId());
        }
    }

    /**
     * The first row of the GetMessageDoc result carries the count under "total". It is read
     * through Number, so any numeric type works. An empty result would throw.
     */
    private static long inboxTotal(String userId) throws Exception {
        GetMessageDoc messages = new GetMessageDoc(userId);
        ActionDispatcher.execute(messages);
        @SuppressWarnings("unchecked")
        List<DynamicEntity> rows = (List<DynamicEntity>) messages.getResultValue("result");
        return ((Number) rows.get(0).get("total")).longValue();
    }

    /** A notification shown in the inbox of the user, as NotificationModel saves one. */
    private static String saveInboxNotification(String userId) throws Exception {
        // Inbox is enabled and deleted is false, so the notification counts in the inbox. One
        // NotificationToUser row names the recipient, kept in a mutable list. The id returned is
        // the one assigned on save.
        DynamicEntity notification = DynamicEntityModel.createDynamicEntity("Notification");
        notification.put("domainId", "/");
        notification.put("subject", "inbox test");
        notification.put("inboxEnabled", Boolean.TRUE);
        notification.put("emailEnabled", Boolean.FALSE);
        notification.put("deleted", Boolean.FALSE);
        DynamicEntity toUser = DynamicEntityModel.createDynamicEntity("NotificationToUser");
        toUser.put("userId", userId);
        notification.put("notificationToUsers", new ArrayList<DynamicEntity>(Arrays.asList(toUser)));
        saveAsSystem(notification);
        return notification.getId();
    }

    /**
     * Saves an active user in the root domain, then gives it a plain password different from
     * PASSWORD.
     */
    private static void saveUser(String loginId, String email) throws Exception {
        DynamicEntity user = DynamicEntityModel.createDynamicEntity("User");
        user.put("domainId", "/");
        user.put("loginId", loginId);
        user.put("userName", loginId);
        user.put("email", email);
        user.put("locale", "en");
        user.put("status", "active");
        user.put("docStatus", "active");
        user.put("isActive", Boolean.TRUE);
        user.put("defaultWorkingDomainId", "/");
        saveAsSystem(user);
        LoginTestSupport.setPlainPassword(loginId, "Notify-password-1");
    }

    /**
     * The lookup by loginId runs under a temporary system login, then the user is reloaded by id
     * as a full entity so collections such as regIps are present. An unknown loginId throws a
     * NullPointerException.
     */
    private static DynamicEntity findUser(String loginId) throws Exception {
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntity user = DynamicEntityModel.findUniqueEntityBy("User", "loginId", loginId, false);
            return DynamicEntityModel.getFullEntity("User", user.getId());
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    private static void saveAsSystem(DynamicEntity entity) throws Exception {
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntityModel.saveEntity(entity);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }
}
