package com.core.cbx.security.web;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.RequestRegisterIp;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.service.LSCService;
import com.core.cbx.security.session.CntSessionInfo;
import com.core.cbx.security.session.CntSessionRegistry;
import com.core.cbx.security.user.CntUser;
import com.core.cbx.util.HttpUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.SpringSecurityMessageSource;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationException;
import org.springframework.security.web.authentication.session.SessionFixationProtectionStrategy;
import org.springframework.util.Assert;

/**
 * {@link SessionAuthenticationStrategy} implementation used by the framework
 * to protect against session fixation.
 * 
 */
public class CntSessionStrategy extends SessionFixationProtectionStrategy implements
		MessageSourceAware {
	protected MessageSourceAccessor messages = SpringSecurityMessageSource.getAccessor();

	// ~ Instance fields
	// ================================================================================================
	private final CntSessionRegistry sessionRegistry;
	private boolean exceptionIfMaximumExceeded = false;
	private int maximumSessions = 1;
	private final LSCService service = LSCService.getInstance();

	private String registerIpUrl;
	private String registerIpFailureUrl;
	private String userRegisterIpUrl;

	// ~
	// Members =========================================================================================================
	private String invalidatePreviousSessionUrl = "/invalidatePrevSession.jsp";

	private final RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

	// ~ Constructors
	// ===================================================================================================

	public CntSessionStrategy(final CntSessionRegistry cntSessionRegistry) {
		Assert.notNull(cntSessionRegistry, "The sessionRegistry cannot be null");
		super.setAlwaysCreateSession(true);
		this.sessionRegistry = cntSessionRegistry;
	}

	// ~ Methods
	// ========================================================================================================

	/**
	 * In addition to the steps from the superclass, the sessionRegistry will be
	 * updated with the new session information.
	 */
	@Override
	public void onAuthentication(final Authentication authentication,
			final HttpServletRequest request, final HttpServletResponse response) {

		// The superclass runs first so that request.getSession() below returns the migrated
		// session, and its id is the one registered.
		super.onAuthentication(authentication, request, response);
		String ip = HttpUtil.getClientIpAddr(request);
		String remoteIpAddress = request.getRemoteAddr();
		Object principal = authentication.getPrincipal();
		// Non-CntUser principals get only the superclass fixation handling; no limits are checked
		// and nothing is registered.
		if(!(principal instanceof CntUser)) return;
		// An entry added for this session by onSessionChange during migration is dropped here;
		// the session is registered once, below, after the checks pass.
		sessionRegistry.removeCntSessionInfo(request.getSession().getId());
		// Order matters: the domain limit and IP checks may throw before any session is
		// registered, so a rejected login leaves no entry behind.
		checkAllowDomainSessionLimit(sessionRegistry, (CntUser) authentication.getPrincipal());

		checkRegisteredIp((CntUser) authentication.getPrincipal(), request, response);

		checkAuthenticationAllowed(authentication, request, response);
		CntUser user = (CntUser)principal;
		// Registration happens last, so the counts read by the checks above do not yet include
		// this login.
		sessionRegistry.registerNewSession(request.getSession().getId(), user.getId(), ip,
				remoteIpAddress,user.getDomainId());
	}

	/**
	 * 
	 * @throws AuthenticationException
	 *             if the application should not be allowed
	 */
	private void checkAuthenticationAllowed(Authentication authentication,
			 HttpServletRequest request, HttpServletResponse response)
			throws AuthenticationException {
		
		Object principal = authentication.getPrincipal();
		if(!(principal instanceof CntUser)) return;
		CntUser cntUser = (CntUser)principal;
		List<CntSessionInfo> sessions = sessionRegistry.getAllCntSessions(
				cntUser.getId(), false);
		// A null list from the registry counts as zero sessions.
		int sessionCount = sessions == null ? 0 : sessions.size();
		
		int allowableSessions = getMaximumSessionsForThisUser(authentication);

		// still below the limit, nothing to check
		if (sessionCount < allowableSessions) {
			return;
		}

		
		// -1 means unlimited; it is reached only when sessionCount is at least -1, which is always
		// true.
		if (allowableSessions == -1) {
			// We permit unlimited logins
			return;
		}
		// At exactly the limit, a request whose current session is already registered is let
		// through; a new session at the limit is redirected instead.
		if (sessionCount == allowableSessions) {
			HttpSession session = request.getSession(false);
			if (session != null) {
				// Only permit it though if this request is associated with one
				// of the already registered sessions
				for (CntSessionInfo si : sessions) {
					if (si.getSessionId().equals(session.getId())) {
						return;
					}
				}
			}
		}

		try {
			// A committed response can no longer be redirected, so in that case nothing is sent
			// and no exception is raised.
			if (!response.isCommitted()) {
					redirectStrategy.sendRedirect(request, response,
							invalidatePreviousSessionUrl);
				}
			
		} catch (IOException e) {
			// An IOException from the redirect becomes an authentication failure so the login does
			// not complete silently.
			throw new SessionAuthenticationException(
					messages.getMessage(
							"ConcurrentSessionControllerImpl.redirectPage",
							new Object[] { getInvalidatePreviousSessionUrl() },
							"Invalidate Session URL {0} is defined but cannot be redirected."));
		}
	}

	/**
	 * Subclasses can override this to give different limits per user; the default is the same
	 * value for everyone.
	 */
	protected int getMaximumSessionsForThisUser(final Authentication authentication) {
		return maximumSessions;
	}

	protected void checkAllowDomainSessionLimit(final CntSessionRegistry registry, final CntUser currentUser) throws SessionAuthenticationException {
		List<CntSessionInfo> list = registry.getAllCntSessionsByDomainId(currentUser.getDomainId(), false);
		// The count is the domain's existing sessions, excluding expired ones; a true result from
		// checkDomainUserLimit rejects the login.
		int count = list.size();
		if(service.checkDomainUserLimit(currentUser.getDomainId(), count)){
			throw new SessionAuthenticationException(
					this.messages.getMessage(
							"ConcurrentSessionControllerImpl.exceededAllowed",
							new Object[] { count },
							"Maximum sessions of {0} for this domain exceeded"));
		}
	}
	
	/**
	 * A null session list always throws, even when exceptionIfMaximumExceeded is false, since
	 * there is nothing to expire.
	 */
	protected void allowableSessionsExceeded(final List<CntSessionInfo> sessions,
			final int allowableSessions, final CntSessionRegistry registry) throws SessionAuthenticationException {
		if (exceptionIfMaximumExceeded || (sessions == null)) {
			throw new SessionAuthenticationException(
					this.messages.getMessage(
							"ConcurrentSessionControllerImpl.exceededAllowed",
							new Object[] { allowableSessions },
							"Maximum sessions of {0} for this principal exceeded"));
		}

		// Determine least recently used session, and mark it for invalidation
		CntSessionInfo leastRecentlyUsed = null;

		// Linear scan keeps the first session with the smallest lastRequest, so ties go to the
		// earlier entry in the list.
		for (int i = 0; i < sessions.size(); i++) {
			if ((leastRecentlyUsed == null) || sessions.get(i).getLastRequest()
					.lt(leastRecentlyUsed.getLastRequest())) {
				leastRecentlyUsed = sessions.get(i);
			}
		}

		// Modify session info based on invalidation
		sessionRegistry.expireCntSessionInfo(leastRecentlyUsed.getSessionId());
	}
	
	/**
	 * Re-keys the registry entry when the session id changes, so the old id no longer counts
	 * toward limits. The IP fields are filled with a placeholder because no request is available
	 * here.
	 */
	protected void onSessionChange(final String originalSessionId,
			final HttpSession newSession, final Authentication auth) {
		Object principal = auth.getPrincipal();
		if(!(principal instanceof CntUser)) return;
		String ip = "No IP address Info";
		CntUser user = (CntUser)principal;
		this.sessionRegistry.removeCntSessionInfo(originalSessionId);
		this.sessionRegistry.registerNewSession(newSession.getId(), user.getId(),"No IP address Info",
				"No IP address Info", user.getDomainId());
	}

	/**
	 * Determines whether an exception should be raised if the principal has
	 * already reached the maximum allowed sessions on authentication.
	 * <p>
	 * Defaults to <code>false</code>.
	 * </p>
	 * 
	 * @param exceptionIfMaximumExceeded
	 *            <code>true</code> raises an exception, <code>false</code>
	 *            expires the session with the least recent
	 *            <tt>lastRequest</tt>
	 */
	public void setExceptionIfMaximumExceeded(final boolean exceptionIfMaximumExceeded) {
		this.exceptionIfMaximumExceeded = exceptionIfMaximumExceeded;
	}

	/**
	 * 
	 * @param maximumSessions
	 *            the maximum number of permitted sessions a user can have
	 *            open
	 *            concurrently. Permit -1 to allowed unlimited logins.
	 * 
	 */
	public void setMaximumSessions(final int maximumSessions) {
		// Zero is rejected because it would block every login; -1 means unlimited.
		Assert.isTrue(
				maximumSessions != 0,
				"MaximumLogins must be either -1 to allow unlimited logins, or a positive integer to specify a maximum");
		this.maximumSessions = maximumSessions;
	}

	/**
	 * Allows the default <code>MessageSource</code> used by this strategy
	 * to be overridden, if required.
	 * 
	 * @param messageSource
	 *            the message source to be used by this class
	 */
	public void setMessageSource(final MessageSource messageSource) {
		this.messages = new MessageSourceAccessor(messageSource);
	}

	/**
	 * Ensures alwaysCreateSession is true on setting it.
	 * 
	 * <p>
	 * Cannot set this value to false, it must always be true.
	 * </p>
	 */
	@Override
	public final void setAlwaysCreateSession(final boolean alwaysCreateSession) {
		// Passing true does nothing; the superclass flag is set to true only once, in the
		// constructor, and cannot be turned off afterwards.
		if (alwaysCreateSession == false) {
			throw new IllegalArgumentException(
					"Cannot set alwaysCreateSession to false when concurrent session "
							+ "control is required");
		}
	}
	
	/**
	 * @param user cntuser
	 * @throws SessionAuthenticationException 
	 */
	private void checkRegisteredIp(final CntUser user,
			final HttpServletRequest request,HttpServletResponse response) throws SessionAuthenticationException {
		// check enable ip registration
		if (this.service.isEnableIpRegistration(user.getDomainId())) {
			// get the ip address of user
			String ip = request.getRemoteAddr();
			// The IP is matched against getRemoteAddr, not the client IP derived from headers that
			// is used for registration in onAuthentication.
			boolean hasRegisteredIp = this.service.matchUserRegisteredIp(ip,
					user);
			if (!hasRegisteredIp) {
				// redirect the user by register ip action
				try {
					Collection<DynamicEntity> regIps = user.getUserEntity()
							.getEntityCollection("regIps");
					// CollectionUtils.size treats a null collection as zero registered IPs.
					int count = CollectionUtils.size(regIps);
					if (this.service.checkUserRegIpsLimit(user.getDomainId(),
							count)) {
						throw new SessionAuthenticationException(
								this.messages
										.getMessage(
												"ConcurrentSessionControllerImpl.maxRegIps",
												new Object[] {count, user.getUsername() },
												"Maximum register ip {0} reach for user {1}"));
					} else {
						// register ip action
						String url = request.getRequestURL().toString();
						url = StringUtils.substring(url, 0,StringUtils.lastIndexOf(url, "/"));
						RequestRegisterIp context = new RequestRegisterIp(user, ip,url+getUserRegisterIpUrl());
						try {
							// If the register action fails, the user is sent to the failure URL
							// instead. In both cases the login is then rejected, since the IP is
							// not registered yet.
							ActionDispatcher.execute(context);
							redirectStrategy.sendRedirect(request, response,
									getRegisterIpUrl());
						} catch (ActionException e) {
							// register ip failed
							redirectStrategy.sendRedirect(request, response,
									getRegisterIpFailureUrl());
						}
						throw new SessionAuthenticationException(
								this.messages
										.getMessage(
												"ConcurrentSessionControllerImpl.ipNotRegistered",
												new Object[] {ip, user.getUsername() },
												"IP address {0} is not registered for user {1}"));
					}
				} catch (IOException e) {
					// The message always shows registerIpUrl, even when it was the failure
					// redirect that threw.
					throw new SessionAuthenticationException(
							messages.getMessage(
									"ConcurrentSessionControllerImpl.redirectPage",
									new Object[] { getRegisterIpUrl() },
									"Register IP URL {0} is defined but cannot be redirected."));
				}
			} 
		}
	}
	
	/**
	 * @param registerIpUrl the registerIpUrl to set
	 */
	public void setRegisterIpUrl(String registerIpUrl) {
		this.registerIpUrl = registerIpUrl;
	}

	/**
	 * @return the registerIpUrl
	 */
	public String getRegisterIpUrl() {
		return registerIpUrl;
	}

	/**
	 * @param registerIpFailureUrl the registerIpFailureUrl to set
	 */
	public void setRegisterIpFailureUrl(String registerIpFailureUrl) {
		this.registerIpFailureUrl = registerIpFailureUrl;
	}

	/**
	 * @return the registerIpFailureUrl
	 */
	public String getRegisterIpFailureUrl() {
		return registerIpFailureUrl;
	}

	/**
	 * @param userRegisterIpUrl the userRegisterIpUrl to set
	 */
	public void setUserRegisterIpUrl(String userRegisterIpUrl) {
		this.userRegisterIpUrl = userRegisterIpUrl;
	}

	/**
	 * @return the userRegisterIpUrl
	 */
	public String getUserRegisterIpUrl() {
		return userRegisterIpUrl;
	}

	/**
	 * @return the invalidatePreviousSessionUrl
	 */
	public String getInvalidatePreviousSessionUrl() {
		return invalidatePreviousSessionUrl;
	}

	/**
	 * @param invalidatePreviousSessionUrl
	 *            the invalidatePreviousSessionUrl to set
	 */
	public void setInvalidatePreviousSessionUrl(String invalidatePreviousSessionUrl) {
		this.invalidatePreviousSessionUrl = invalidatePreviousSessionUrl;
	}
	
	
}
