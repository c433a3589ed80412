/*
 * Boots the shared services in a fixed order from one static run method, turning any DataException
 * into a ConfigException through the handler. Logging starts first so each later step can report
 * success, and a JTA log base name is then ensured as a system property. Data access and entity
 * definitions load before a temporary system login. Under that login, messages, configuration,
 * caches, formatting profiles, release logs, JMS, action mappings and the version thread start,
 * and the login ends with a logout after the last step.
 */
package com.core.cbx.startup;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.conf.exception.ConfigException;
import com.core.cbx.conf.exception.ConfigExceptionHandler;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.FormattingProfileManager;
import com.core.cbx.data.cache.CacheLoaderManager;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.version.DocVersionHelper;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.jms.JmsFactory;
import com.core.cbx.logging.ReleaseLogManager;
import com.core.cbx.resource.service.SystemMessageManager;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.AuthorizationUtil;

import org.apache.commons.lang.StringUtils;

/**
 * BaseStartUp. base sub project start up.
 */
public final class BaseStartUp {

    private static final String CBX_JTA_LOG_BASE_NAME = "cbx.JTALogBaseName";
    /**
     * Passed to DateTime.format to build a timestamp-based JTA log name when none is configured.
     */
    private static final String DATE_FORMAT_PATTERN = "YYYYMMDDhhmmss.ffffff";

    private BaseStartUp() {

    }

    /**
     * the method is used to boot common services in different subprojects.
     * 
     * @throws ConfigException
     *             if any error
     */
    public static void run() throws ConfigException {
        try {
            LogFactory.getInstance().init(null);
            CNTLogger logger = LogFactory.getLogger(BaseStartUp.class);
            logger.info("Common LogFactory initialized successfully. ");

            // An absent or empty property gets a name built from the current time. That name is
            // stored back as a system property, so a later call to run finds it set and keeps the
            // same name.
            String jtaLogName = System.getProperty(CBX_JTA_LOG_BASE_NAME);
            if (StringUtils.isEmpty(jtaLogName)) {
                jtaLogName = DateTime.now().format(DATE_FORMAT_PATTERN);
                System.setProperty(CBX_JTA_LOG_BASE_NAME, jtaLogName);
                logger.info("the current jta log name is: [" + jtaLogName
                        + ".log]");
            }
            
            DaoFactory.getInstance().init(null);
            logger.info("DaoFactory initialized successfully. ");

            EntityDefManager.getInstance().init();
            logger.info("EntityDefManager initialized successfully. ");

            // The system login spans every step up to the logout at the end of this method, so
            // steps that need a logged-in context must stay between these two calls.
            AuthenticationUtil.systemTempLogin();
            // Only a minimal message set is loaded here, before configuration exists; the full
            // load waits until SystemConfigManager and GenericCacheManager are ready.
            SystemMessageManager.getInstance().miniInit();
            logger.info("Minimal System Message initialized successfully. ");

            SystemConfigManager.getInstance().init();
            logger.info("SystemConfigManager initialized successfully. ");

            GenericCacheManager.getInstance().init(null);
            logger.info("GenericCacheManager initialized successfully. ");

            SystemMessageManager.getInstance().init();
            logger.info("SystemMessageManager initialized successfully. ");

            com.core.cbx.logging.LogFactory.getInstance().init(null);
            logger.info("com.core.cbx.logging.LogFactory initialized successfully. ");

            FormattingProfileManager.getInstance().init();
            logger.info("FormattingProfileManager initialized successfully");
            
        	ReleaseLogManager.getInstance().init();
        	logger.info("ReleaseLogManager initialized successfully");

            // Cache preloading is skipped for backend processes and when sys.mode, which defaults
            // to "/", equals "dev" ignoring case. For example, "DEV" skips it, while "prod" or an
            // unset value runs it.
            if (!AuthorizationUtil.isBackendProcess() && 
                 !StringUtils.equalsIgnoreCase(SystemConfigManager.getInstance().getConfigValue("sys.mode", "/"), "dev")) {
                CacheLoaderManager.getInstance().init();
                logger.info("CacheLoaderManager initialized successfully. ");
            }

            JmsFactory.getInstance().init();
            logger.info("JmsFactory initialized successfully. ");
            ActionDispatcher.preCacheActionMapping(); // pre-cache all action mappings
            logger.info("ActionDispatcher pre-cached the action mappings.");

            DocVersionHelper.startVersionThread();
            logger.info("Started Doc Version Thread.");

            AuthenticationUtil.systemTempLogout();

        } catch (DataException e) {
            throw ConfigExceptionHandler.getInstance().handle(e);
        }
    }

}
