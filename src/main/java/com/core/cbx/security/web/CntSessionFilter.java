package com.core.cbx.security.web;

import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.session.CntSessionInfo;
import com.core.cbx.security.session.CntSessionRegistry;

import java.io.IOException;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.util.Assert;
import org.springframework.web.filter.GenericFilterBean;

public class CntSessionFilter extends GenericFilterBean {

	// ZK AU URL
	private static final String ZKAU_URI = "/zkau";

	private final RequestCache requestCache = new HttpSessionRequestCache();
	
	private CntSessionRegistry cntSessionRegistry = null;

	private String expiredUrl;
	private LogoutHandler[] handlers = new LogoutHandler[] { new SecurityContextLogoutHandler() };
	private RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

	// URLs used by the invalidate previous session logic
	private String invalidatePreviousSessionUrl = "/invalidatePrevSession.jsp";
	private String logoutUrl = "/j_spring_security_logout";
	private String springSecurityCheckUrl = "/j_spring_security_check";
	private String confirmInValidatePrevSessionUrl = "/j_confirm_invalidate_previous_session";
	private String defaultTargetUrl = "/entry/#DEFAULT";

	/**
	 * The registry is required; expiredUrl may be null, which means the plain expiry message is
	 * written instead of a redirect.
	 */
	public void afterPropertiesSet() {
		Assert.notNull(cntSessionRegistry, "SessionRegistry required");
		Assert.isTrue(expiredUrl == null || UrlUtils.isValidRedirectUrl(expiredUrl), expiredUrl
				+ " isn't a valid redirect URL");
	}

	public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain)
			throws IOException, ServletException {

		if (!(req instanceof HttpServletRequest)) {
			CNTLogger logger = LogFactory.getLogger(this.getClass());
			logger.warn("warn", "req is not a HttpServletRequest object. CntSessionFilter will skip the filtering.");
			chain.doFilter(req, res);
			return;
		}

		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		// getSession(false) means a request without a session is never given one by this filter.
		HttpSession session = request.getSession(false);
		if (session != null) {
			CntSessionInfo info = cntSessionRegistry.getCntSessionInfo(session.getId());

			if (info != null) {
				// An expired session is logged out first, so the security context is cleared
				// before any redirect or message.
				if (info.isExpired()) {
					// Expired - abort processing
					doLogout(request, response);

					String requestURI = request.getRequestURI();
					// ZK AU requests go through after logout without a redirect; ZK shows its own
					// expiry page.
					if (StringUtils.contains(requestURI, ZKAU_URI)) {
						// ZK 的 session invalidated 之後，在畫面上會再跳出
						// session invalidated 的訊息，sessionExpired.zul 稍後即自動回到登入畫面
						// 因此這裡不需要重導向
						// ZK 本身會停止自動送出 ajax ping/heartbeat 即可
						chain.doFilter(req, res);
						return;
					}

					String targetUrl = determineExpiredUrl(request, info);

					if (targetUrl != null) {
						// Redirect to the expiry URL.
						redirectStrategy.sendRedirect(request, response, targetUrl);
						return;
					}

					response
							.getWriter()
							.print(
									"This session has been expired (possibly due to multiple concurrent "
											+ "logins being attempted as the same user).");

					response.flushBuffer();
					return;
				}

				// Last-request time is refreshed only for sessions that are not expired.
				cntSessionRegistry.refreshLastRequest(session.getId());

				// Determine whether the previous session should be invalidate before logging in
				String invalidateUrl = determineInvalidatePreviousSessionUrl(request, response, info);
				if (invalidateUrl != null) {
					redirectStrategy.sendRedirect(request, response, invalidateUrl);
					return;
				}
			}
		}

		chain.doFilter(req, res);
	}

	/**
	 * Check whether the current session is the latest session or not which related to current user
	 * <p>
	 * 1. If there has any earlier sessions for this user, save the request and show the invalidate previous session page.<br>
	 * 2. If the invalidate previous session page confirms, expire all other sessions of this user and redirect to the
	 * saved request or to {defaultTargetUrl}.<br>
	 * 3. If the logout URL is requested, log out and redirect to {expiredUrl}.
	 * 
	 * @param request
	 * @param response
	 * @param userSessionInfo
	 * @return
	 * @throws IOException
	 */
	private String determineInvalidatePreviousSessionUrl(final HttpServletRequest request, final HttpServletResponse response,
			final CntSessionInfo userSessionInfo) throws IOException {
		final String userId = userSessionInfo.getUser();
		List<CntSessionInfo> infos = cntSessionRegistry.getAllCntSessions(userId, false);

		// With fewer than two live sessions for this user there is nothing to resolve.
		if (infos.size() < 2) {
			return null;
		}

		// If the current session is the first login session then return null and continue the request
		boolean isTheFirstLoginSession = true;
		for (CntSessionInfo sessionInfo : infos) {
			// The current session is the earliest only when no other session was created strictly
			// before it; equal timestamps count as earliest.
			if (sessionInfo.getCreateOn().lt(userSessionInfo.getCreateOn())) {
				isTheFirstLoginSession = false;
				break;
			}
		}
		if (isTheFirstLoginSession) {
			return null;
		}

		String uri = request.getRequestURI();
		// Path parameters such as ";jsessionid" and the query string are removed before suffix
		// matching.
		uri = StringUtils.substringBefore(uri, ";");
		uri = StringUtils.substringBefore(uri, "?");

		logger.debug("uri=" + uri);

		boolean isLogoutUrl = StringUtils.endsWith(uri, request.getContextPath() + logoutUrl);
		boolean isSecurityCheckUrl = StringUtils.endsWith(uri, request.getContextPath() + springSecurityCheckUrl);
		// Unlike the other checks this URL is matched without the context path.
		boolean isInvalidatePreviousSessionUrl = StringUtils.endsWith(uri, invalidatePreviousSessionUrl);

		if (isLogoutUrl) {
			doLogout(request, response);
			// forward to expiredUrl
			return expiredUrl;
		}
		// Login submission and the confirmation page itself must go through, or the user could
		// never reach the confirm step.
		if (isSecurityCheckUrl || isInvalidatePreviousSessionUrl) {
			return null;
		}
		if (StringUtils.equals(uri, request.getContextPath() + confirmInValidatePrevSessionUrl)) {
			// Invalidate all the previous sessions
			for (CntSessionInfo sessionInfo : infos) {
				if (!StringUtils.equals(userSessionInfo.getSessionId(), sessionInfo.getSessionId())) {
					cntSessionRegistry.expireCntSessionInfo(sessionInfo.getSessionId());
				}
			}

			SavedRequest savedRequest = requestCache.getRequest(request, response);

			if (savedRequest == null) {
				logger.debug("No savedRequest before");
				return defaultTargetUrl;
			}

			String redirectUrl = savedRequest.getRedirectUrl();
			logger.debug("Redirect URL = " + redirectUrl);

			redirectUrl = StringUtils.substringBefore(redirectUrl, ";");
			redirectUrl = StringUtils.substringBefore(redirectUrl, "?");
			// The fragment is also removed, so the redirect goes to the bare path of the saved
			// request.
			redirectUrl = StringUtils.substringBefore(redirectUrl, "#");

			// Returning to the login check URL would repeat the login, so the default target is
			// used.
			if (StringUtils.endsWith(redirectUrl, springSecurityCheckUrl)) {
				// If the redirect URL is /j_spring_security_check then redirect to default URL.
				logger.debug("Is security check URL");
				return defaultTargetUrl;
			}

			return redirectUrl;
		}

		// save the request
		if (!isInvalidatePreviousSessionUrl) {
			requestCache.saveRequest(request, response);
		}

		return invalidatePreviousSessionUrl;
	}

	/**
	 * Determines the expiry URL appropriate for the passed-in session.
	 * <p>
	 * Allows differentiation between expired sessions caused by user logout and timeouts.
	 * 
	 * @param request
	 *            the request for the expired session
	 * @param info
	 *            the session data read from the <tt>SessionRegistry</tt>
	 * 
	 * @return the URL to which the user should be redirected. If <tt>null</tt> is returned, the session expiredUrl
	 *         message is written back.
	 */
	protected String determineExpiredUrl(final HttpServletRequest request, final CntSessionInfo info) {
		return expiredUrl;
	}

	private void doLogout(final HttpServletRequest request, final HttpServletResponse response) {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		// Handlers run in array order with the authentication read before any of them clears it.
		for (int i = 0; i < handlers.length; i++) {
			handlers[i].logout(request, response, auth);
		}
	}

	/**
	 * Sets the URL to redirect to where an expired session is detected. If no value is supplied, a simple error message
	 * will simply be written back to the response.
	 * 
	 * @param expiredUrl
	 *            a valid URL, or blank to use the default message.
	 */
	public void setExpiredUrl(final String expiredUrl) {
		this.expiredUrl = expiredUrl;
	}

	/**
	 * Sets the <tt>SessionRegistry</tt> to be used to obtain session information.
	 * 
	 * @param cntSessionRegistry
	 *            the <tt>SessionRegistry</tt> implementation for this application context.
	 */
	public void setCntSessionRegistry(final CntSessionRegistry cntSessionRegistry) {
		this.cntSessionRegistry = cntSessionRegistry;
	}

	/**
	 * Sets the logout handlers used to clear down the session when the session has expired. By default a
	 * <tt>SecurityContextLogoutHandler</tt> will be used, so if you use your own array, you must include this if you
	 * wish the SecurityContext to be cleared.
	 * 
	 * @param handlers
	 *            an array of <tt>LogoutHandler</tt>s.
	 */
	public void setLogoutHandlers(final LogoutHandler[] handlers) {
		Assert.notNull(handlers);
		// The array is copied, so later changes to the caller's array have no effect here.
		this.handlers = handlers.clone();
	}

	public void setRedirectStrategy(final RedirectStrategy redirectStrategy) {
		this.redirectStrategy = redirectStrategy;
	}

	public void setInvalidatePreviousSessionUrl(final String invalidatePreviousSessionUrl) {
		this.invalidatePreviousSessionUrl = invalidatePreviousSessionUrl;
	}

	public void setLogoutUrl(final String logoutUrl) {
		this.logoutUrl = logoutUrl;
	}

	public void setSpringSecurityCheckUrl(final String springSecurityCheckUrl) {
		this.springSecurityCheckUrl = springSecurityCheckUrl;
	}

	public void setDefaultTargetUrl(final String defaultTargetUrl) {
		this.defaultTargetUrl = defaultTargetUrl;
	}

	public void setConfirmInValidatePrevSessionUrl(final String confirmInValidatePrevSessionUrl) {
		this.confirmInValidatePrevSessionUrl = confirmInValidatePrevSessionUrl;
	}
}
