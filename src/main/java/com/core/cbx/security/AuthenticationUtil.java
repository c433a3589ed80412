/*
 * Static helpers around Spring Security's thread-bound SecurityContextHolder for logging in and
 * out, reading the current CntUser and its domains, and running code under a temporary identity.
 * login authenticates through the injected AuthenticationManager, attaches a LoginSession and
 * registers the session before publishing the result. setTempUser and destroyTempUser must run in
 * pairs on the same thread. They swap in a TempAuthentication and keep the displaced
 * authentication both in a ThreadLocal and in the temp's previous link. setAuthenticationManager
 * and setUserSwitcher must be called before login and switchUser.
 */
package com.core.cbx.security;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.security.exception.AuthenticationException;
import com.core.cbx.security.session.CntSessionInfo;
import com.core.cbx.security.session.LoginSession;
import com.core.cbx.security.session.SessionUtil;
import com.core.cbx.security.user.CntUser;
import com.core.cbx.security.user.UserSwitcher;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public final class AuthenticationUtil {
    private static final CNTLogger LOGGER = LogFactory.getLogger(AuthenticationUtil.class);

    /**
     * These credentials only populate the in-memory system user and are never sent to the
     * AuthenticationManager here.
     */
    private static final String SYSTEM_TEMP_PWD = "dummy";

    private static final String SYSTEM_TEMP_LOGIN = "cbx-system-root";

    private static AuthenticationManager authenticationManager;

    private static UserSwitcher userSwitcher;

    /**
     * Built on the first systemTempLogin and reused by later calls on any thread.
     */
    private static CntUser systemTempUser;

    /**
     * Per-thread slot for the authentication that setTempUser displaced; destroyTempUser restores
     * it and removes it.
     */
    private static ThreadLocal<Authentication> authentication = new ThreadLocal<Authentication>();

    private AuthenticationUtil() {
    }

    public static void setAuthenticationManager(AuthenticationManager authenticationManager) {
        AuthenticationUtil.authenticationManager = authenticationManager;
    }

    public static void setUserSwitcher(UserSwitcher userSwitcher) {
        AuthenticationUtil.userSwitcher = userSwitcher;
    }

    /**
     * The context is cleared first, so a failed authentication leaves the thread with no
     * authentication. The Spring exception is wrapped with code "000002", and the logger domain is
     * registered only on success.
     */
    public static void login(String username, String password) throws AuthenticationException {
        try {
            // remove the old authentication from the SecurityContextHolder
            SecurityContextHolder.clearContext();
            Authentication request = new UsernamePasswordAuthenticationToken(username, password);
            Authentication result = authenticationManager.authenticate(request);
            // Generate new session ID
            CntUser user = (CntUser) result.getPrincipal();
            String sessionId = UUIDGenerator.getUUID();
            // The LoginSession becomes the token's details only for AbstractAuthenticationToken
            // results; getLoginSession reads it back from there.
            LoginSession loginSession = new LoginSession(sessionId, false);
            if (result instanceof AbstractAuthenticationToken) {
                ((AbstractAuthenticationToken) result).setDetails(loginSession);
            }

            // Register new user session
            SessionUtil.registerNewSession(sessionId, user, "", "");

            // The result is published only after the session is registered, so the session exists
            // before the thread counts as logged in.
            SecurityContextHolder.getContext().setAuthentication(result);
        } catch (org.springframework.security.core.AuthenticationException e) {
            throw new AuthenticationException("000002", e);
        }
        LogFactory.registerUserDomainForLogger(getUserCurrentDomainId());
        LOGGER.info(String.format("Successfully login: %1$s", username));
    }

    /**
     * checkLogin is false under a TempAuthentication, so this returns early and leaves a temporary
     * identity in place.
     */
    public static void logout() {
        if (!checkLogin()) {
            LOGGER.info("User has not logged-on yet");
            return;
        }

        CntSessionInfo sessionInfo = SessionUtil.getCurrentUserSessionInfo();
        if (sessionInfo != null) {
            SessionUtil.removeCntSessionInfo(sessionInfo.getSessionId());
        }

        SecurityContextHolder.clearContext();
        LogFactory.clearUserDomainForLogger();
    }

    /**
     * Also returns the user of a TempAuthentication, since that type's getPrincipal is supported.
     */
    public static CntUser getUser() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && auth.getPrincipal() != null
                && auth.getPrincipal() instanceof CntUser) {
            return (CntUser) auth.getPrincipal();
        } else {
            return null;
        }
    }

    /**
     * Nesting works through the previous links. From A, setTempUser(u1) gives T1 with previous A,
     * and setTempUser(u2) gives T2 with previous T1. A first destroyTempUser restores T1, and a
     * second one restores A.
     */
    public static void setTempUser(CntUser user) {
        authentication.set(SecurityContextHolder.getContext().getAuthentication());
        TempAuthentication temp = new TempAuthentication(user);
        temp.previous = authentication.get();
        SecurityContextHolder.getContext().setAuthentication(temp);
    }

    /**
     * Removes only a TempAuthentication, then restores the authentication that setTempUser()
     * saved for it on this thread. If nothing was saved, the context is left empty.
     */
    public static void destroyTempUser() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth instanceof TempAuthentication) {
            SecurityContextHolder.getContext().setAuthentication(null);
            authentication.set(((TempAuthentication) auth).previous);
        }
        if (authentication.get() != null) {
            SecurityContextHolder.getContext().setAuthentication(authentication.get());
        }
        // Removed on every call, so a reused thread does not carry a saved authentication into its
        // next setTempUser.
        authentication.remove();
    }

    public static boolean isSystemTempLogin() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return auth instanceof TempAuthentication;
    }

    public static String getUserCurrentDomainId() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && auth.getPrincipal() != null
                && auth.getPrincipal() instanceof CntUser) {
            return ((CntUser) auth.getPrincipal()).getCurrentDomainId();
        } else {
            return null;
        }
    }

    public static String getUserWorkingDomainId() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && auth.getPrincipal() != null
                && auth.getPrincipal() instanceof CntUser) {
            // The working domain falls back to the current domain when it is null or empty.
            return StringUtils.defaultIfEmpty(((CntUser) auth.getPrincipal()).getWorkingDomainId(), ((CntUser) auth.getPrincipal()).getCurrentDomainId());
        } else {
            return null;
        }
    }


    public static LoginSession getLoginSession() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // isSystemTempLogin is checked before getDetails because TempAuthentication.getDetails
        // throws UnsupportedOperationException.
        if (auth != null && !isSystemTempLogin() && auth.getDetails() != null
                && auth.getDetails() instanceof LoginSession) {
            return (LoginSession) auth.getDetails();
        } else {
            return null;
        }
    }

    /**
     * True only for a real login: the principal must be a CntUser and the authentication must not
     * be a temporary one.
     */
    public static boolean checkLogin() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return auth != null && auth.getPrincipal() != null
                && auth.getPrincipal() instanceof CntUser
                && !(auth instanceof TempAuthentication);
    }

    /**
     * The user gets domain "/". If building it throws, systemTempUser stays null and the next call
     * tries again.
     */
    public static void systemTempLogin() {
        if (systemTempUser == null) {
            try {
                DynamicEntity userEntity = new DynamicEntityImp("User", 1);
                userEntity.putValue("loginId", SYSTEM_TEMP_LOGIN);
                userEntity.putValue("password", SYSTEM_TEMP_PWD);
                userEntity.put("domainId", "/");
                systemTempUser = new CntUser(userEntity);
            } catch (Exception e) {
                throw new RuntimeException("Failed to create system temp user", e);
            }
        }
        setTempUser(systemTempUser);
    }

    /**
     * Re-registers the logger domain after the switch, because the current domain may change with
     * the user.
     */
    public static void switchUser(String loginId) throws AuthenticationException {
        userSwitcher.switchUser(loginId);
        LogFactory.registerUserDomainForLogger(getUserCurrentDomainId());
    }

    public static void exitSwitchUser() throws AuthenticationException {
        userSwitcher.exitUser();
    }

    @Deprecated
    public static void registerUserDomainForLogger() {
        String domainId = getUserCurrentDomainId();
        if (domainId != null) {
            // Skipped when no CntUser is present, leaving any earlier value under the key
            // untouched.
            LogFactory.getInstance().putContextInfo("DOMAIN_ID_FOR_LOG_SPLIT", domainId);
        }
    }

    @Deprecated
    public static void clearUserDomainForLogger() {
        LogFactory.getInstance().removeContextValue("DOMAIN_ID_FOR_LOG_SPLIT");
    }

    /**
     * Removes whichever TempAuthentication is current, not only the system user.
     */
    public static void systemTempLogout() {
        destroyTempUser();
    }

    /**
     * Supports only getPrincipal; every other accessor throws UnsupportedOperationException.
     * Callers must test instanceof TempAuthentication before reading its name, details or
     * authorities.
     */
    private static class TempAuthentication implements Authentication {
        private static final long serialVersionUID = 1L;

        private final CntUser user;

        /**
         * The authentication displaced when this one was set; destroyTempUser restores it.
         */
        private Authentication previous;

        public TempAuthentication(CntUser user) {
            this.user = user;
        }

        @Override
        public String getName() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Collection<GrantedAuthority> getAuthorities() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object getCredentials() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object getDetails() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object getPrincipal() {
            return user;
        }

        @Override
        public boolean isAuthenticated() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setAuthenticated(boolean authenticated) {
            throw new UnsupportedOperationException();
        }
    }
}
