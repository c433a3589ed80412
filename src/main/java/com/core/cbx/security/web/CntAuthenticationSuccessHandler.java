/*
 * After a successful login, updates the session records and attaches a LoginSession to the
 * authentication. It then deletes the user's LoginFailed records and sends the user to the
 * change-password page if the password has expired or is flagged for change. Otherwise the user
 * goes to the request saved before login, unless the default target is forced or a target-URL
 * parameter is given, in which case the superclass picks the URL. A DataException skips the
 * password checks; it is logged and the normal redirect follows.
 */
package com.core.cbx.security.web;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.password.PasswordModel;
import com.core.cbx.security.session.LoginSession;
import com.core.cbx.security.session.SessionUtil;
import com.core.cbx.security.user.CntUser;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.util.StringUtils;

/**
 * 登入成功後清除登入失敗紀錄, 密碼過期或需變更時導向變更密碼頁, 否則導向原本的request
 *
 */
public class CntAuthenticationSuccessHandler extends SimpleUrlAuthenticationSuccessHandler {
	// ~ Instance fields
    // ================================================================================================

	 private final CNTLogger logger = LogFactory.getLogger(CntAuthenticationSuccessHandler.class);
	/**
	 * Must be the same cache that saved the request before login; otherwise no saved request is
	 * found and the superclass target is used.
	 */
	private RequestCache requestCache = new HttpSessionRequestCache();
	/**
	 * Fixed change-password path, with no setter.
	 */
	private final String resetPasswordUrl = "/entry/password/editPassword";

	@Override
	public void onAuthenticationSuccess(final HttpServletRequest request, final HttpServletResponse response,
			final Authentication authentication) throws ServletException, IOException {
		SessionUtil.loginUpdate();
		SavedRequest savedRequest = requestCache.getRequest(request, response);//原本request被存在此session ,再取出來
        String sessionId = request.getSession().getId();
        // Details are set only on AbstractAuthenticationToken subclasses; other authentication
        // types are left unchanged.
        if(authentication instanceof AbstractAuthenticationToken){
        	((AbstractAuthenticationToken) authentication).setDetails(new LoginSession(sessionId, true));
        }

		// 刪除登入失敗紀錄(LoginFailed)
		CntUser cntUser = (CntUser) authentication.getPrincipal();
		try {
			// Failed attempts are cleared first, so the count is reset even when the user is then
			// forced to change the password.
			removeFailAttempts(cntUser.getUserEntity().getId());
			if(isPasswordExpire(cntUser)  || needModifyPassword(cntUser)){
				getRedirectStrategy().sendRedirect(request, response, resetPasswordUrl);
				return;
			}
		} catch (DataException e) {
			logger.error("DataException: ", "Error happens in CntAuthenticationSuccessHandler.", e);
		}

        // 非SavedRequest為直接登入無須再跳轉, 利用super設定導向預設首頁
		if(savedRequest == null){
			super.onAuthenticationSuccess(request, response, authentication);
			return;
        }
		// 因為user有對其他頁面request過, 判斷request裡面是否有targetUrl或時否全面超用預設TargetUrl
		else if (isAlwaysUseDefaultTargetUrl()
				|| (StringUtils.hasText(request.getParameter(getTargetUrlParameter())))) {
			// The saved request is removed because it will not be followed, so it cannot be picked
			// up again later.
			requestCache.removeRequest(request, response);//remove因為此時需要使用預設ForwardUrl
			super.onAuthenticationSuccess(request, response, authentication);
			return;
        }
		// 紀錄request,直接指向接續的request
		else {
			// Clears the authentication-error attributes from the session, as the superclass does
			// on its own path.
			clearAuthenticationAttributes(request);
			String targetUrl = savedRequest.getRedirectUrl();
			logger.debug("Redirecting to DefaultSavedRequest Url: " + targetUrl);
			getRedirectStrategy().sendRedirect(request, response, targetUrl);
		}
	}

	/**
	 * Checked only when accountExpire is false. Example: a password changed 95 days ago under a
	 * maxLifetime of 90 is expired; at exactly 90 days it is not, and with no change date it never
	 * expires.
	 */
	private boolean isPasswordExpire(final CntUser cntUser) throws DataException {
		boolean flag = false;
		DynamicEntity userEntity = cntUser.getUserEntity();
		if (!userEntity.getBoolean("accountExpire")) {

			// 取得userPolicy
			DynamicEntity policy = PasswordModel.getPasswordPolicy(userEntity.getDomainId());
			Long maxLifeTime = policy.getLong("maxLifetime");
			DateTime passwordModifiedDate = userEntity.getDateTime("passwordModifiedDate");

			if ((passwordModifiedDate != null)) {
				DateTime now = DateTime.now();
				Integer interval = passwordModifiedDate.numDaysFrom(now);

				if (interval > maxLifeTime) {
					flag = true;
				}
			}
		}

		return flag;
	}

	/**
	 * 讀取是否需要變更密碼
	 * @param cntUser
	 * @return
	 */
	private boolean needModifyPassword(final CntUser cntUser){
		boolean flag = false;
		DynamicEntity userEntity = cntUser.getUserEntity();
		// A true passwordModified flag is what forces the change-password page.
		Boolean passwordModified = userEntity.getBoolean("passwordModified");
		if(passwordModified ){
			flag = true;
		}
		return flag;

	}

	/**
	 * 移除user登入失敗紀錄
	 *
	 * @param userId
	 * @throws DataException
	 */
	private void removeFailAttempts(final String userId) throws DataException {
		// Every LoginFailed entity whose userId matches is loaded and deleted one at a time; if
		// there are none, nothing is deleted.
		Criterion criterion = new Criterion("LoginFailed");
		criterion.addRestriction(Restriction.eq("userId", userId));
		List<DynamicEntity> loginFailedTimes = DynamicEntityModel.findEntities(criterion, false);
		for (DynamicEntity entity : loginFailedTimes) {
			DynamicEntityModel.deleteEntity(entity);
		}
	}

	public void setRequestCache(final RequestCache requestCache) {
		this.requestCache = requestCache;
	}

}
