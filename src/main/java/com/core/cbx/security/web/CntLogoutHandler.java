/*
 * On logout, updates the session records through SessionUtil and then writes an audit entry for
 * the Logout action. If auditing throws, the error is only logged at info level, so the logout
 * still completes.
 */
package com.core.cbx.security.web;

import com.core.cbx.action.actionContext.Logout;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.session.SessionUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutHandler;

public class CntLogoutHandler implements LogoutHandler {
	private CNTLogger logger = null;

	public void logout(final HttpServletRequest request, final HttpServletResponse response,
			final Authentication authentication) {
		SessionUtil.logoutUpdate();
		try{
			this.getLogger().audit(new Logout());
		}catch(Exception e){
			this.getLogger().info("Cannot audit log the action");
		}

	}

	/**
	 * The logger is created on first use and reused after that.
	 */
	private CNTLogger getLogger(){
		if(this.logger == null){
			this.logger = LogFactory.getLogger(this.getClass());
		}
		return this.logger;
	}

}
