/*
 * Starts a password reset for one login id. process looks up the user, marks any active
 * ResetPassword records for that user and domain inactive, and saves a new active record whose id
 * is a fresh UUID. sendEmail then mails a link that carries that id. The link is built from system
 * configuration, and the expiry passed to the mail comes from the resetInterval of the policy
 * found through PasswordModel. A missing user or email returns an error result before anything is
 * written, and a DataException from any step is rethrown as an ActionException.
 */
package com.core.cbx.password;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.notification.NotificationModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * ForgetPasswordProcessor.
 *
 */
public class ForgetPasswordProcessor implements PasswordProcessor {

	/** email profile name. */
	public static final String EMAIL_PROFILE_NAME = "Reset Password Email Notification Profile";

	/** logger. */
	protected static final CNTLogger LOGGER = LogFactory
			.getLogger(ForgetPasswordProcessor.class);

	/** system.host. */
	private static final String ATTR_SYS_HOST = "system.host";
	/** system.port. */
	private static final String ATTR_SYS_PORT = "system.port";
	/** system.contextPath. */
	private static final String ATTR_SYS_PATH = "system.contextPath";
	/** sys.password.reset.path. */
	private static final String ATTR_RESET_PATH = "sys.password.reset.path";
	/** param_vc. */
	private static final String ATTR_PARAM_VC = "?vc=";
	/** constant_http. */
	private static final String CONSTANT_HTTP = "http://";
	/** colon. */
	private static final String COLON = ":";
	/** slash. */
	private static final String SLASH = "/";

	/** key_expire time. */
	private static final String KEY_EXPIRE_TIME = "expireTime";
	/** key_url. */
	private static final String KEY_URL = "url";

	/** loginId. */
	private final String loginId;

	/**
	 * Constructor.
	 * 
	 * @param loginId
	 *            login id
	 */
	public ForgetPasswordProcessor(String loginId) {
		// The login id is fixed per instance, so each reset request needs its own processor.
		this.loginId = loginId;
	}

	@Override
	public PasswordValidateResult process(Map<String, Object> context)
			throws ActionException {
		try {
			// The result stays SUCCESS unless one of the early checks below returns an error code.
			PasswordValidateResult result = PasswordValidateResult.SUCCESS;
			Criterion cUser = new Criterion("User");
			Restriction loginIdRes = Restriction.eq("loginId", loginId);
			cUser.addRestriction(loginIdRes);
			DynamicEntity user = DynamicEntityModel.findUniqueBy(cUser, false);
			if (user == null) {
				result = PasswordValidateResult.ERROR_USER_NOT_EXISTS;
				return result;
			}
			String email = user.getString("email");
			// StringUtils.isEmpty treats null and the empty string alike, but a whitespace-only
			// email passes this check.
			if (StringUtils.isEmpty(email)) {
				result = PasswordValidateResult.ERROR_USER_NOT_HAS_EMAIL;
				return result;
			}
			String domainId = user.getString("domainId");
			String userId = user.getId();

			// The criterion matches only records of this user that are active and in the user's
			// own domain.
			Criterion c = new Criterion("ResetPassword");
			Restriction userIdRes = Restriction.eq(
					"userId", userId);
			Restriction status = Restriction.eq(
					"docStatus",
					"active");
			Restriction domainRes = Restriction.eq(
					"domainId", domainId);
			c.addRestriction(userIdRes);
			c.addRestriction(status);
			c.addRestriction(domainRes);

			// find previous active reset password record, set it to inactive
			List<DynamicEntity> resetPasswords = DynamicEntityModel
					.findEntities(c, false);
			if (!CollectionUtils.isEmpty(resetPasswords)) {
				// Each earlier active record is saved as inactive one by one, so the record
				// created below is the one left active.
				for (DynamicEntity en : resetPasswords) {
					en.putValue("docStatus",
							"inactive");
					DynamicEntityModel.saveEntity(en);
				}
			}
			// The UUID is both the stored record's id and the vc value in the emailed link.
			String uuid = UUIDGenerator.getUUID();
			DynamicEntity newResetPassword = DynamicEntityModel
					.createDynamicEntity("ResetPassword");
			newResetPassword.setId(uuid);
			newResetPassword.putValue("domainId", domainId);
			newResetPassword.putValue("userId", userId);
			newResetPassword.putValue("createdOn",
					DateTime.now());
			newResetPassword.putValue("docStatus",
					"active");

			// The record is saved before mailing so that the link points to a stored record; a
			// failure in sendEmail comes after both saves and does not undo them here.
			DynamicEntityModel.saveEntity(newResetPassword);

			// send email
			sendEmail(user, newResetPassword);
			return result;
		} catch (DataException e) {
			throw new ActionException(e.getId(), e);
		}

	}

	private void sendEmail(DynamicEntity user, DynamicEntity resetPassword)
			throws DataException {
		// The policy is found by walking up the user's domain chain; when none is found,
		// expireTime is null and is still passed to the mail.
		DynamicEntity policy = PasswordModel.getPasswordPolicy(user
				.getDomainId());
		Long expireTime = policy == null ? null : policy
				.getLong("resetInterval");

		SystemConfigManager manager = SystemConfigManager.getInstance();
		String port = manager.getConfigValue(ATTR_SYS_PORT);
		String url = null;

		if (StringUtils.isEmpty(port)) {
			url = CONSTANT_HTTP + manager.getConfigValue(ATTR_SYS_HOST)
					+ SLASH + manager.getConfigValue(ATTR_SYS_PATH)
					+ SLASH + manager.getConfigValue(ATTR_RESET_PATH)
					+ ATTR_PARAM_VC + resetPassword.getId();
		} else {
			url = CONSTANT_HTTP + manager.getConfigValue(ATTR_SYS_HOST) + COLON
					+ port + SLASH + manager.getConfigValue(ATTR_SYS_PATH)
					+ SLASH + manager.getConfigValue(ATTR_RESET_PATH)
					+ ATTR_PARAM_VC + resetPassword.getId();
		}

		// The profile is looked up by name in the domain "/", with only its id selected.
		Criterion criterion = new Criterion(
				"NotificationProfile");
		criterion.setSelectFields(Arrays.asList("id"));
		criterion.addRestriction(Restriction.eq(
				"domainId", "/"));
		criterion.addRestriction(Restriction
				.eq("profileName", EMAIL_PROFILE_NAME));
		DynamicEntity profile = DynamicEntityModel
				.findUniqueBy(criterion, false);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put(KEY_EXPIRE_TIME, expireTime);
		params.put(KEY_URL, url);
		// The parameters are built before this check, but a missing profile throws a DataException
		// with a null id, which process wraps as an ActionException.
		if (profile == null) {
			throw new DataException(null,
					"Cannot found notification profile: " + EMAIL_PROFILE_NAME);
		}
		String toEmail = user.getString("email");
		params.put("toEmail", toEmail);
		// The user record is passed as the reference document, and the recipient address is put in
		// the parameters as toEmail.
		NotificationModel.sendNotification(profile.getId(), user, params);

		// only the parameter names are logged, the url carries the reset token
		LOGGER.debug("Send reset password notification to user "
				+ user.getString("userName") + ". "
				+ "Profile: "
				+ profile.getString("profileName") + "; "
				+ "To Email: " + user.getString("email")
				+ "; " + "refDoc: " + user + "; " + "params: " + params.keySet());
	}

}
