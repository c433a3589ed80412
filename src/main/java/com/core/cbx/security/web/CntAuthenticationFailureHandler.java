/*
 * Chooses where to send the browser after a failed login, from the exception type and from the
 * user's password policy. Under a temporary system login it reads the user carried in the
 * exception and that user's policy. It stores the chosen URL with setDefaultFailureUrl, and the
 * superclass then redirects to it. The method is synchronized because that URL is shared handler
 * state, so two failures at once cannot redirect to each other's URL.
 */
package com.core.cbx.security.web;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.password.PasswordModel;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.exception.BuildingChecksumCacheDataException;
import com.core.cbx.security.user.CntUser;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

/**
 * 依登入失败原因设定导向网址,并附带登入失败剩余次数或解锁间隔
 * @see org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler
 *
 */
public class CntAuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler {
	/**
	 * Base URL for ordinary failures; it has no default here and is set through setFailureUrl.
	 */
	private String failureUrl;
	private String waitForBuildChecksumUrl = "/login.jsp?error=4";
	private String userLockedUrl = "/login.jsp?error=6";
	private String userDisabledUrl = "/login.jsp?error=7";

	/**
	 * Query-string suffixes with a leading '&', because the URLs they are appended to already
	 * carry a '?' query, as the defaults above do.
	 */
	private final String SURPLUS_ATTEMPTS = "&surplusAttempts=";
	private final String UNLOCK_INTERVAL = "&unlockInterval=";

	private final CNTLogger logger = LogFactory.getLogger(CntAuthenticationFailureHandler.class);

	@Override
	public synchronized void onAuthenticationFailure(final HttpServletRequest request, final HttpServletResponse response, final AuthenticationException exception) throws IOException, ServletException {
			String exceptiongMsg = exception.getMessage();
			logger.warn("WARN", String.format(
					"Exception: $1%s Message: $2%s", exception.getClass(),
					exceptiongMsg));

		DynamicEntity userEntity = null;
		DynamicEntity policy = null;
		// The temporary system login lets the policy and failure-record lookups run; the finally
		// block logs out again even if a lookup throws.
		AuthenticationUtil.systemTempLogin();
		try {
		// When the exception carries no user, the user and policy stay null and the attempts count
		// is skipped.
		CntUser cntUser = (CntUser)exception.getExtraInformation();
		if(cntUser != null){
		 		 userEntity = cntUser.getUserEntity();
		 		 policy = PasswordModel.getPasswordPolicy(userEntity.getDomainId());
			}

		// Checks run in this order: checksum cache still building, locked, disabled, then every
		// other failure.
		if (exception instanceof BuildingChecksumCacheDataException) {
			setDefaultFailureUrl(getWaitForBuildChecksumUrl());

		} else if (exception instanceof LockedException) {
			setDefaultFailureUrl(userLockedUrl(policy));

		} else if (exception instanceof DisabledException) {
			setDefaultFailureUrl(getUserDisabledUrl());

		} else {
			// Example: a policy maxAttempts of 5 with 3 recorded failures gives 2, so the URL
			// becomes failureUrl + "&surplusAttempts=2".
			Long surplusAttempts = getSurplusAttempts(userEntity, policy);

			if (surplusAttempts != null) {
				// Zero means this failure used the last allowed attempt, so the user sees the
				// locked page with its unlock interval.
				if(surplusAttempts==0){
					setDefaultFailureUrl(userLockedUrl(policy));
				}else{
					setDefaultFailureUrl(getFailureUrl() + SURPLUS_ATTEMPTS + surplusAttempts);
				}
			} else {
				setDefaultFailureUrl(getFailureUrl());
			}
		}

		} finally {
			AuthenticationUtil.systemTempLogout();
		}
		// The session strategy may already have sent the user to the IP registration page.
		if (!response.isCommitted()) {
			super.onAuthenticationFailure(request, response, exception);
		}
	}

	/**
	 * Needs a non-null policy; an unlockInterval of 30 gives
	 * "/login.jsp?error=6&unlockInterval=30" with the default locked URL.
	 */
	private String userLockedUrl(DynamicEntity policy){
		Long unlockInterval = policy.getLong("unlockInterval");
		return getUserLockedUrl() + UNLOCK_INTERVAL + unlockInterval;
	}

	/**
	 * 取得登入失敗剩餘次數
	 *
	 * @param userEntity
	 * @param policy
	 * @return
	 */
	private Long getSurplusAttempts(DynamicEntity userEntity, DynamicEntity policy) {
		// A null result makes the caller fall back to the plain failure URL.
		if (policy == null || userEntity == null) return null;

		Long maxAttempts = policy.getLong("maxAttempts");
		List<DynamicEntity> loginFailed = PasswordModel.getLoginFailedEntities(
				userEntity, policy);
		// With no failure list, the full policy maximum is reported as remaining.
		if (loginFailed == null) return maxAttempts;

		return maxAttempts - loginFailed.size();
	}

	public String getFailureUrl() {
		return failureUrl;
	}

	public void setFailureUrl(final String failureUrl) {
		this.failureUrl = failureUrl;
	}

	public String getWaitForBuildChecksumUrl() {
		return waitForBuildChecksumUrl;
	}

	public void setWaitForBuildChecksumUrl(final String waitForBuildChecksumUrl) {
		this.waitForBuildChecksumUrl = waitForBuildChecksumUrl;
	}

	public String getUserLockedUrl() {
		return userLockedUrl;
	}

	public void setUserLockedUrl(final String userLockedUrl) {
		this.userLockedUrl = userLockedUrl;
	}

	public String getUserDisabledUrl() {
		return userDisabledUrl;
	}

	public void setUserDisabledUrl(final String userDisabledUrl) {
		this.userDisabledUrl = userDisabledUrl;
	}
}
