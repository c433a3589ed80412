/*
 * Extends the standard username/password login with two extra steps. After the credentials have
 * been accepted, it rejects the login if the client IP is blocked for the user's domain or by the
 * user's access rules. When a login fails with bad credentials, it records a failed attempt for
 * that user.
 */
package com.core.cbx.security.web;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.password.PasswordModel;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.exception.BlockIpException;
import com.core.cbx.security.service.LSCService;
import com.core.cbx.security.user.CntUser;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/** extends UsernamePasswordAuthenticationFilter to check blocked IPs and record failed login attempts.
 *
 */
public class CntAuthenticationFilter extends UsernamePasswordAuthenticationFilter {
	private final LSCService service = LSCService.getInstance();
	private final CNTLogger logger = LogFactory.getLogger(CntAuthenticationFilter.class);

	@Override
	public Authentication attemptAuthentication(final HttpServletRequest request, final HttpServletResponse response)
			throws AuthenticationException {
		AuthenticationUtil.logout();
		// The superclass checks the credentials first, so the IP checks below run only for
		// credentials that were accepted.
		Authentication result = super.attemptAuthentication(request, response);
		
		CntUser user = (CntUser)result.getPrincipal();
		String domainId = user.getDomainId();
		String loginId = user.getUsername();
		String loginIp = request.getRemoteAddr();
		// The domain-level block is checked before the per-user rules; either one rejects the
		// login.
		if (service.checkDomainBlockIp(domainId, loginIp)) {
			logger.error("000001", "Domain IP has been blocked, with user="+loginId+", domainid="+domainId+", ip="+loginIp);
			throw new BlockIpException("Domain " + domainId + " with IP " + loginIp + " is blocked.");
		}
		
		if (service.checkUserAccessRules(loginIp, user)) {
			logger.error("000001", "User IP has been blocked, with user="+loginId+", domainid="+domainId+", ip="+loginIp);
			throw new BlockIpException("User " + loginId + " with IP " + loginIp + " is blocked.");
		}
		
		// The name is HTML-escaped before it is stored, so a page that writes it out cannot have
		// it read as markup.
		request.getSession().setAttribute("userName", StringEscapeUtils.escapeHtml(user.getUsername()));
		return result;
	}

		/**
		 * Only BadCredentialsException adds an attempt; locked, disabled and other failures do not
		 * count. This override declares no checked exceptions, so any IOException or
		 * ServletException from the superclass, which runs the failure handler, is logged here and
		 * not rethrown.
		 */
		@Override
		protected void unsuccessfulAuthentication(final HttpServletRequest request, final HttpServletResponse response,
			final AuthenticationException failed) {
			try {
				if(failed instanceof BadCredentialsException){
					CntUser cntUser = (CntUser)failed.getExtraInformation();
					AuthenticationUtil.systemTempLogin();
					try {
						PasswordModel.addLoginAttempt(cntUser);
					} finally {
						AuthenticationUtil.systemTempLogout();
					}
				}
				

				super.unsuccessfulAuthentication(request, response, failed);
			} catch (IOException e) {
				logger.error("IOException: ", "Error happens in CntAuthenticationFilter.", e);
			} catch (ServletException e) {
				logger.error("ServletException: ", "Error happens in CntAuthenticationFilter.", e);
			}
		}

}
