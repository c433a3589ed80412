/*
 * Switches the current Spring Security authentication to another user and back, called directly
 * instead of through a filter. switchUser loads the target through the injected UserDetailsService
 * and checks its account status. It then builds a token with the target's authorities plus a
 * SwitchUserGrantedAuthority that holds the authentication in place before the switch, and
 * installs that token in SecurityContextHolder. exitUser finds that authority and reinstalls the
 * authentication it holds. Both directions publish an AuthenticationSwitchUserEvent when a
 * publisher is set, and any failure is rethrown as AuthenticationException.
 */
package com.core.cbx.security.user;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.security.exception.AuthenticationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.SpringSecurityMessageSource;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.switchuser.AuthenticationSwitchUserEvent;
import org.springframework.security.web.authentication.switchuser.SwitchUserAuthorityChanger;
import org.springframework.security.web.authentication.switchuser.SwitchUserGrantedAuthority;

/**
 * Switches the current authentication to another user and back.
 *
 */
public class UserSwitcher {

    /**
     * Marks the granted authority that carries the pre-switch authentication; exit searches for
     * this exact name.
     */
    public final static String ROLE_PREVIOUS_ADMINISTRATOR = "ROLE_PREVIOUS_ADMINISTRATOR";

    protected CNTLogger logger = LogFactory.getLogger(this.getClass());

    /**
     * Supplies Spring Security's messages for the SwitchUserFilter keys used when exit fails.
     */
    protected MessageSourceAccessor messages = SpringSecurityMessageSource.getAccessor();

    private ApplicationEventPublisher eventPublisher;

    /**
     * Optional; when set, it may change the target's authorities before the switch authority is
     * added.
     */
    private SwitchUserAuthorityChanger switchUserAuthorityChanger;

    private UserDetailsService userDetailsService;

    /**
     * Rejects targets that are locked, disabled, expired or have expired credentials.
     */
    private final UserDetailsChecker userDetailsChecker = new AccountStatusUserDetailsChecker();

    /**
     * Switch user to the specified one.
     * @param loginId
     * @throws AuthenticationException
     */
    @Secured("ROLE_USER_SWITCHABLE")
    public void switchUser(String loginId) throws AuthenticationException{
        try {
            Authentication targetUser = this.attemptSwitchUser(loginId);
            // The context is replaced only after the token has been built, so on any failure the
            // current user stays unchanged.
            SecurityContextHolder.getContext().setAuthentication(targetUser);
        }
        catch (Exception e) {
            throw new AuthenticationException("xxxx", "Cannot switch user to " + loginId, e);
        }
    }

    /**
     * Change the authentication to original one.
     */
    public void exitUser() throws AuthenticationException {
        try {
            Authentication originalUser = this.attemptExitUser();
            SecurityContextHolder.getContext().setAuthentication(originalUser);
        }
        catch (Exception e) {
            throw new AuthenticationException("xxxx", "Cannot exit current user", e);
        }
    }

    private Authentication attemptSwitchUser(String username){
        UsernamePasswordAuthenticationToken targetUserRequest = null;

        if (logger.isDebugEnable()) {
            logger.debug(String.format( "Attempt to switch user %1$s",username));
        }

        // userDetailsService must have been injected before the first switch.
        UserDetails targetUser = userDetailsService.loadUserByUsername(username);
        userDetailsChecker.check(targetUser);
        // OK, create the switch user token
        targetUserRequest = createSwitchUserToken(targetUser);

        if (logger.isDebugEnable()) {
            logger.debug(String.format("Switch User Token [%1$s]",targetUserRequest));
        }

        // publish event
        if (this.eventPublisher != null) {
            // The event carries the authentication before the switch together with the target
            // user.
            this.eventPublisher.publishEvent(new AuthenticationSwitchUserEvent(SecurityContextHolder.getContext().getAuthentication(), targetUser));
        }

        return targetUserRequest;
    }

    private Authentication attemptExitUser() {

        // need to check to see if the current user has a SwitchUserGrantedAuthority
        Authentication current = SecurityContextHolder.getContext().getAuthentication();

        if (null == current) {
            throw new AuthenticationCredentialsNotFoundException(this.messages.getMessage(
                    "SwitchUserFilter.noCurrentUser", "No current user associated with this request"));
        }

        if (logger.isDebugEnable()) {
            logger.debug(String.format("Attempt to exit switched user: %1$s",current.getName()));
        }

        // Each switch stores whatever authentication is current as its source. After switching
        // twice, exit therefore goes back to the first switched user, not the original one.
        Authentication original = getSourceAuthentication(current);
        if (original == null) {
            logger.error("ERROR","Could not find original user Authentication object!");
            throw new AuthenticationCredentialsNotFoundException(this.messages.getMessage(
                    "SwitchUserFilter.noOriginalAuthentication", "Could not find original Authentication object"));
        }

        // Get the original user

        UserDetails originalUser = null;
        Object obj = original.getPrincipal();
        // When the principal is not a UserDetails, the event carries a null user, but the original
        // authentication is still restored.
        if ((obj !=null) && (obj instanceof UserDetails)){
            originalUser = (UserDetails)obj;
        }

        if (this.eventPublisher != null) {
            this.eventPublisher.publishEvent(new AuthenticationSwitchUserEvent(current, originalUser));
        }

        return original;
    }

    private UsernamePasswordAuthenticationToken createSwitchUserToken(UserDetails targetUser) {

        UsernamePasswordAuthenticationToken targetUserRequest;

        // Create a new token, using the target user's Authorities
        // This is obtained by grabbing the currently authenticated source User
        Authentication currentAth = SecurityContextHolder.getContext().getAuthentication();
        // Captures the live authentication, which exitUser later restores.
        SwitchUserGrantedAuthority authority = new SwitchUserGrantedAuthority(ROLE_PREVIOUS_ADMINISTRATOR, currentAth);

        //add ROLE_PREVIOUS_ADMINISTRATOR permission to the new token
        Collection<? extends GrantedAuthority> orig = targetUser.getAuthorities();
        if (this.switchUserAuthorityChanger != null) {
            // The changer sees only the target's own authorities, so it cannot drop the switch
            // authority added below.
            orig = this.switchUserAuthorityChanger.modifyGrantedAuthorities(targetUser, currentAth, orig);
        }
        // Copied into a mutable list because the returned collection may be read-only and has a
        // wildcard type.
        List<GrantedAuthority> newAuths = new ArrayList<GrantedAuthority>(orig);
        newAuths.add(authority);

        // The target's password is used as the token credentials.
        targetUserRequest = new UsernamePasswordAuthenticationToken(targetUser, targetUser.getPassword(), newAuths);
        return targetUserRequest;

    }

    private Authentication getSourceAuthentication(Authentication current) {

        Authentication original = null;

        // iterates over granted authorities and compare the authority role name with ROLE_PREVIOUS_ADMINISTRATOR role
        Collection<? extends GrantedAuthority> authorities = current.getAuthorities();
        // Stops at the first matching switch authority and returns null when the session was never
        // switched.
        for (GrantedAuthority auth : authorities) {
            // check for switch user type of authority
            if (auth instanceof SwitchUserGrantedAuthority) {
                SwitchUserGrantedAuthority switchAuth = (SwitchUserGrantedAuthority) auth;
                if (ROLE_PREVIOUS_ADMINISTRATOR.equals(switchAuth.getAuthority())) {
                    original = switchAuth.getSource();
                    if (logger.isDebugEnable()) {
                        logger.debug(String.format("Found original switch user granted authority [%1$s]", original));
                    }
                    break;
                }
            }
        }

        return original;

    }

    public void setEventPublisher(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public void setSwitchUserAuthorityChanger(SwitchUserAuthorityChanger switchUserAuthorityChanger) {
        this.switchUserAuthorityChanger = switchUserAuthorityChanger;
    }

    public void setUserDetailsService(UserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

}
