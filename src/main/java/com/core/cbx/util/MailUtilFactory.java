package com.core.cbx.util;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.MailUtil;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;

import org.apache.commons.lang.StringUtils;

/**
 * This creates a MailUtil which can be used to send mail.
 * 
 * 
 * @see com.core.cbx.common.util.MailUtil
 */
public final class MailUtilFactory {

	/** System configuration for getting the mail configuration. */
	public static final String PROPERTY_MAIL_DEFAULT_FROM_ADDRESS = "mail.default.from.address";

	/** System configuration for getting the mail configuration. */
	public static final String PROPERTY_MAIL_DEFAULT_FROM_NAME = "mail.default.from.name";

	/** System configuration of debugging or not. */
	public static final String PROPERTY_MAIL_DEBUG = "mail.debug";

	private static final String DEFAULT_SMTP_AUTH = "false";

	private static final String DEFAULT_SMTP_SENDPARTIAL = "true";

	/**
	 * Used when neither the argument nor the configuration gives a from address.
	 */
	private static final String DEFAULT_FORM_ADDRESS = "notification@sender.example";

	private static final CNTLogger LOGGER = LogFactory.getLogger(MailUtilFactory.class);

	private MailUtilFactory() {
		super();
	}

	/**
	 * Returns a MailUtil instance.<br>
	 * The return mail util instance is initialized with following settings:<br>
	 * <li><code>smtpHost, smtpUser, smtpPassword</code> from system
	 * configuration table; <li><code>mailFrom</code> from system configuration
	 * or default value <code>DEFAULT_FORM_ADDRESS</code>; <li><code>debug</code>
	 * from system configuration.
	 * 
	 * @return a MailUtil instance
	 * @throws DataException
	 */
	public static MailUtil getMailUtilInstance() throws DataException {
		return getMailUtilInstance(null, null);
	}

	/**
	 * Returns a MailUtil instance.<br>
	 * The return mail util instance is initialized with following settings:<br>
	 * <li><code>smtpHost, smtpUser, smtpPassword</code> from system
	 * configuration table; <li><code>mailFrom</code> with parameter fromAddress
	 * or default value <code>DEFAULT_FORM_ADDRESS</code>; <li><code>debug</code>
	 * from system configuration.
	 * 
	 * @param fromAddress -
	 *            The from address of the mail sent out.
	 * @return a MailUtil instance
	 */
	public static MailUtil getMailUtilInstance(String fromAddress) throws DataException {
		return getMailUtilInstance(fromAddress, null);
	}

	/**
	 * Returns a MailUtil instance.<br>
	 * The return mail util instance is initialized with following settings:<br>
	 * <li><code>smtpHost, smtpUser, smtpPassword</code> from system
	 * configuration table; <li><code>mailFrom</code> with parameter fromAddress
	 * or default value <code>DEFAULT_FORM_ADDRESS</code>; <li><code>debug</code>
	 * from system configuration.
	 * 
	 * @param fromAddress -
	 *            The from address of the mail sent out.
	 * @param fromName -
	 *            The from name of the mail sent out.
	 * @return a MailUtil instance
	 */
	public static MailUtil getMailUtilInstance(String fromAddress, String fromName) throws DataException {
		String mailHost = "";
		String mailPort = "";
		String mailUser = "";
		String mailPassword = "";
		String mailAuth = "";
		String mailSendpartial = "";
		String mailFromAddress = "";
		String mailFromName = "";
		boolean mailDebug = false;
		// All settings are looked up for the current user's domain, so a user must be
		// authenticated before this call.
		String domainId = AuthenticationUtil.getUser().getDomainId();
		
		mailHost = SystemConfigManager.getInstance().getConfigValue("mail.smtp.host",domainId);

		// The host is the only required setting; every other missing value only logs a warning.
		if (StringUtils.isBlank(mailHost)) {			
			LOGGER.error("01070044", "can not load mail.smtp.host from system configuration.");
			throw new DataException("070044", "can not load mail.smtp.host from system configuration.");
		}

		mailPort = SystemConfigManager.getInstance().getConfigValue("mail.smtp.port",domainId);
		if (StringUtils.isBlank(mailPort)) {			
			// A blank port is still passed to MailUtil unchanged, with no default put in its
			// place.
			LOGGER.warn("01070063", "can not load mail.smtp.port from system configuration.");
		}
		
		mailUser = SystemConfigManager.getInstance().getConfigValue("mail.smtp.user",domainId);
		if (StringUtils.isBlank(mailUser)) {			
			LOGGER.warn("01070045", "can not load mail.smtp.user from system configuration.");
		}

		mailPassword = SystemConfigManager.getInstance().getConfigValue("mail.smtp.password",domainId);
		if (StringUtils.isBlank(mailPassword)) {			
			LOGGER.warn("01070046", "can not load mail.smtp.password from system configuration.");
		}
		
		mailAuth = SystemConfigManager.getInstance().getConfigValue("mail.smtp.auth",domainId);
		if (StringUtils.isBlank(mailAuth)) {
			LOGGER.warn("01070047", "can not load mail.default.smtp.auth from system configuration.");
			// Auth defaults to "false" and partial sending to "true" when not configured.
			mailAuth = DEFAULT_SMTP_AUTH;
		}
		
		mailSendpartial = SystemConfigManager.getInstance().getConfigValue("mail.smtp.sendpartial",domainId);
		if (StringUtils.isBlank(mailSendpartial)) {
			LOGGER.warn("01070048", "can not load mail.default.smtp.sendpartial from system configuration.");
			mailSendpartial = DEFAULT_SMTP_SENDPARTIAL;
		}		

		// A non-blank argument overrides the configured address; blank or null falls back to
		// configuration and then to the default constant.
		if (StringUtils.isBlank(fromAddress)) {
			mailFromAddress = SystemConfigManager.getInstance().getConfigValue(PROPERTY_MAIL_DEFAULT_FROM_ADDRESS,domainId);
			if (StringUtils.isBlank(mailFromAddress)) {
				LOGGER.warn("01070049", "can not load mail.default.from.address from system configuration.");
				mailFromAddress = DEFAULT_FORM_ADDRESS;
			}
		} else {
			mailFromAddress = fromAddress;
		}

		if (StringUtils.isBlank(fromName)) {
			mailFromName = SystemConfigManager.getInstance().getConfigValue(PROPERTY_MAIL_DEFAULT_FROM_NAME,domainId);
			if (StringUtils.isBlank(mailFromName)) {
				// Unlike the address, a missing from name has no default and stays blank or null.
				LOGGER.warn("01070050", "can not load mail.default.from.name from system configuration.");
			}
		} else {
			mailFromName = fromName;
		}
		
		// Boolean.valueOf is true only for "true" in any case; null or any other value gives
		// false.
		mailDebug = Boolean.valueOf(SystemConfigManager.getInstance().getConfigValue(PROPERTY_MAIL_DEBUG,domainId));

		MailUtil mailUtil = new MailUtil(mailHost, mailUser, mailPassword);
		mailUtil.setMailPort(mailPort);
		mailUtil.setFromAddress(mailFromAddress);
		mailUtil.setFromName(mailFromName);
		mailUtil.setMailAuth(mailAuth);
		mailUtil.setMailSendpartial(mailSendpartial);
		mailUtil.setMailDebug(mailDebug);

		return mailUtil;
	}
}
