package com.core.cbx.security.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;
import com.core.cbx.security.session.SessionUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the web application from src/main/webapp/WEB-INF/web.xml in an embedded Jetty on the
 * loopback address and signs in through its security chain.
 */
public class WebSignInTest {

    private static final String PASSWORD = "web-sign-in-test-password";

    private static Server server;

    private static String baseUrl;

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
        webApp.setParentLoaderPriority(true);
        webApp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webApp);
        server.start();
        baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void signsInWithTheRightPasswordOnlyAndCountsTheWrongOne() throws Exception {
        long failedBefore = countLoginFailed();
        HttpURLConnection wrong = signIn("wrong-password", null);
        assertEquals(302, wrong.getResponseCode());
        assertEquals(failedBefore + 1, countLoginFailed());
        // the seeded password policy allows 5 attempts
        String location = wrong.getHeaderField("Location");
        assertTrue(location, location.contains("/login.jsp")
                && location.endsWith("?error=1&surplusAttempts=" + (5 - failedBefore - 1)));

        // again in the session of the failed attempt, as a browser does
        HttpURLConnection right = signIn(PASSWORD, sessionCookie(wrong));
        assertEquals(302, right.getResponseCode());
        location = right.getHeaderField("Location");
        assertTrue(location, location.endsWith("/entry/#DEFAULT"));
        String sessionId = StringUtils.substringBetween(sessionCookie(right), "=", ".");
        assertNotNull(sessionId, SessionUtil.getCntSessionInfo(sessionId));
        assertEquals(0, countLoginFailed());
    }

    @Test
    public void aSecondSignInIsAskedToEndTheEarlierSessionsWhichThenExpire() throws Exception {
        String first = sessionCookie(signIn(PASSWORD, null));
        HttpURLConnection second = signIn(PASSWORD, null);
        assertTrue(second.getHeaderField("Location"), second.getHeaderField("Location").contains("/entry/"));
        String cookie = sessionCookie(second);

        assertTrue(request("GET", "/entry/", cookie).getHeaderField("Location").contains("/invalidatePrevSession.jsp"));
        HttpURLConnection confirm = request("POST", "/j_confirm_invalidate_previous_session", cookie);
        assertEquals(302, confirm.getResponseCode());
        assertTrue(confirm.getHeaderField("Location"), confirm.getHeaderField("Location").endsWith("/entry/"));
        // signed in: the user interface under /entry/ is not part of this repository
        assertEquals(404, request("GET", "/entry/", cookie).getResponseCode());
        assertTrue(request("GET", "/entry/", first).getHeaderField("Location").contains("/login.jsp"));
    }

    @Test
    public void aFailedSignInOfAnUnknownLoginIdLeavesItsSessionSignedOut() throws Exception {
        // the session of the login page, in which the sign-in fails
        String cookie = sessionCookie(request("GET", "/entry/", null));
        signIn("no-such-user", "any-password", cookie).getResponseCode();
        HttpURLConnection entry = request("GET", "/entry/", cookie);
        assertEquals(302, entry.getResponseCode());
        assertTrue(entry.getHeaderField("Location"), entry.getHeaderField("Location").contains("/login.jsp"));
    }

    private static HttpURLConnection request(String method, String path, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestMethod(method);
        return connection;
    }

    private static HttpURLConnection signIn(String password, String cookie) throws Exception {
        return signIn("system", password, cookie);
    }

    private static HttpURLConnection signIn(String loginId, String password, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/j_spring_security_check").openConnection();
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        String form = "j_username=" + URLEncoder.encode(loginId, "UTF-8") + "&j_password="
                + URLEncoder.encode(password, "UTF-8");
        OutputStream out = connection.getOutputStream();
        try {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        return connection;
    }

    /** The JSESSIONID=... pair of the response's Set-Cookie. */
    private static String sessionCookie(HttpURLConnection response) {
        return StringUtils.substringBefore(response.getHeaderField("Set-Cookie"), ";");
    }

    private static long countLoginFailed() throws Exception {
        AuthenticationUtil.systemTempLogin();
        try {
            String userId = DynamicEntityModel.findUniqueEntityBy("User", "loginId", "system", false).getId();
            Criterion criterion = new Criterion("LoginFailed");
            criterion.addRestriction(Restriction.eq("userId", userId));
            return DynamicEntityModel.findEntities(criterion, false).size();
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }
}
