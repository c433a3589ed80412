/*
 * Runs the base startup, then loads labels under a separate temporary system login, because the
 * base step logs out before returning. Any exception from either step is passed to the handler,
 * and the exception it returns is thrown as the ConfigException.
 */
package com.core.cbx.startup;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.exception.ConfigException;
import com.core.cbx.conf.exception.ConfigExceptionHandler;
import com.core.cbx.resource.service.LabelManager;
import com.core.cbx.security.AuthenticationUtil;

/**
 * WebStartUp. Boot services.
 */
public final class WebStartUp {

	private static final CNTLogger logger = LogFactory.getLogger(WebStartUp.class);

	private WebStartUp() {

	}

	/**
	 * run. start up web services.
	 * 
	 * @throws ConfigException
	 *             if any error
	 */
	public static void run() throws ConfigException {
		try {
			BaseStartUp.run();

			AuthenticationUtil.systemTempLogin();


			LabelManager.getInstance().init();
			logger.info("LabelManager initialized successfully. ");

			AuthenticationUtil.systemTempLogout();

		} catch (Exception e) {
			throw ConfigExceptionHandler.getInstance().handle(e);
		}
	}

}
