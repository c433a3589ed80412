package com.core.cbx.common.logging;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.Loader;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RootLogger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Description : log4j set-up and logger factory. It is a singleton.
 * <p>
 * {@link #init(String)} configures log4j; {@link #initDomain(List, String)} gives each domain a
 * log4j set-up of its own. Loggers returned by {@link #getLogger(String)} write to the set-up of
 * the domain registered for the current thread ({@link #registerUserDomainForLogger(String)}), or
 * to the main set-up when no domain with its own set-up is registered.
 * </p>
 * <p>
 * Context information is kept per thread in the log4j MDC, so it can be shown in log patterns
 * with %X{key}.
 * </p>
 */
public final class LogFactory {

    /** Context key of the domain whose log set-up the current thread writes to. */
    private static final String KEY_DOMAIN_ID_FOR_LOG_SPLIT = "DOMAIN_ID_FOR_LOG_SPLIT";

    /** Property set to the domain id when a domain's properties are configured; use ${domainId}. */
    private static final String PROPERTY_DOMAIN_ID = "domainId";

    /** Loggers by name. */
    private static final Map<String, CNTLogger> LOGGERS = new ConcurrentHashMap<String, CNTLogger>();

    /** log4j set-up of each domain initialised by initDomain. */
    private static final Map<String, LoggerRepository> DOMAIN_REPOSITORIES =
            new ConcurrentHashMap<String, LoggerRepository>();

    /**
     * Read and written only inside the synchronized init.
     */
    private boolean initialized = false;

    /**
     * Description : hold the instance
     */
    private static final class SingletonHolder {
        /**
         * Created on the first getInstance call; class loading makes the creation thread-safe.
         */
        public static final LogFactory INSTANCE = new LogFactory();
    }

    private LogFactory() {
    }

    /**
     * Description : get the singleton
     *
     * @return the singleton
     */
    public static LogFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Description: log4j initialisation. Only the first call has an effect.
     *
     * @param configPath
     *            Path of a log4j configuration file (".xml" for the XML format, otherwise the
     *            properties format), or null to keep log4j's default configuration from the
     *            classpath (log4j.xml or log4j.properties).
     */
    public synchronized void init(String configPath) {
        // Later calls are ignored even with another path, so log4j cannot be reconfigured through
        // this method.
        if (initialized) {
            return;
        }
        if (configPath != null) {
            // The extension check ignores case, so "LOG4J.XML" is also read as XML.
            if (configPath.toLowerCase().endsWith(".xml")) {
                DOMConfigurator.configure(configPath);
            } else {
                PropertyConfigurator.configure(configPath);
            }
        }
        // Set even when configPath is null, so a later call with a path has no effect.
        initialized = true;
    }

    /**
     * Description: set up the logging of each domain from a log4j properties file found on the
     * classpath. The file is read once per domain with the property "domainId" set to the domain
     * id, so the file can refer to ${domainId} (e.g. in appender file names). When the file is not
     * found, the domains keep using the main set-up.
     *
     * @param domainIds
     *            Ids of the domains.
     * @param propertiesFileName
     *            Classpath name of the log4j properties file.
     */
    public void initDomain(List<String> domainIds, String propertiesFileName) {
        URL url = Loader.getResource(propertiesFileName);
        if (url == null) {
            // log4j's internal LogLog reports this, because it works whatever the configuration
            // is.
            LogLog.warn("Domain log configuration " + propertiesFileName + " not found; domains use the main log configuration.");
            return;
        }
        // Read once and copied for each domain, so one domain's id never reaches another domain's
        // properties.
        Properties template = new Properties();
        InputStream in = null;
        try {
            in = url.openStream();
            template.load(in);
        } catch (IOException e) {
            // On a read failure no domain gets a set-up of its own.
            LogLog.error("Cannot read domain log configuration " + url, e);
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogLog.warn("Cannot close " + url, e);
                }
            }
        }
        // A domain listed twice is configured twice, and the last set-up wins. An empty list
        // configures nothing.
        for (String domainId : domainIds) {
            Properties properties = new Properties();
            properties.putAll(template);
            // Overrides any "domainId" entry in the file itself.
            properties.setProperty(PROPERTY_DOMAIN_ID, domainId);
            // A separate hierarchy per domain keeps each domain's appenders apart from the main
            // set-up and from each other. The root level DEBUG applies unless the file sets its
            // own root logger.
            Hierarchy repository = new Hierarchy(new RootLogger(Level.DEBUG));
            new PropertyConfigurator().doConfigure(properties, repository);
            DOMAIN_REPOSITORIES.put(domainId, repository);
        }
    }

    /**
     * Description: get the logger of a name.
     *
     * @param className
     *            Logger name, normally a class name.
     * @return the logger
     */
    public static CNTLogger getLogger(String className) {
        // The get and the put are not atomic, so two threads may each create a logger for a name.
        // The last put wins, which is harmless because a Log4jLogger holds only its name.
        CNTLogger logger = LOGGERS.get(className);
        if (logger == null) {
            logger = new Log4jLogger(className);
            LOGGERS.put(className, logger);
        }
        return logger;
    }

    /**
     * Description: get the logger of a class.
     *
     * @param clazz
     *            the class
     * @return the logger
     */
    public static CNTLogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    /**
     * Make the logs of the current thread go to the log set-up of a domain.
     *
     * @param domainId
     *            Domain id; null clears the registration.
     */
    public static void registerUserDomainForLogger(String domainId) {
        if (domainId == null) {
            clearUserDomainForLogger();
        } else {
            // Stored in the MDC, so it affects only the calling thread.
            getInstance().putContextInfo(KEY_DOMAIN_ID_FOR_LOG_SPLIT, domainId);
        }
    }

    /**
     * Make the logs of the current thread go to the main log set-up again.
     */
    public static void clearUserDomainForLogger() {
        getInstance().removeContextValue(KEY_DOMAIN_ID_FOR_LOG_SPLIT);
    }

    /**
     * Put a value into the context information of the current thread.
     *
     * @param key
     *            Key of the value.
     * @param value
     *            The value; must not be null.
     */
    public void putContextInfo(String key, Object value) {
        // MDC values are per thread and stay there until removed, so pooled threads carry them
        // into their next task unless they are cleared.
        MDC.put(key, value);
    }

    /**
     * @param key
     *            Key of the value.
     * @return the value in the context information of the current thread, or null.
     */
    public Object getContextValue(String key) {
        return MDC.get(key);
    }

    /**
     * Remove a value from the context information of the current thread.
     *
     * @param key
     *            Key of the value.
     */
    public void removeContextValue(String key) {
        MDC.remove(key);
    }

    /**
     * The log4j logger that a logger of the given name writes to now: the one of the domain
     * registered for the current thread if that domain has its own set-up, else the main one.
     */
    static Logger getLog4jLogger(String name) {
        // A domain that is registered but was not set up by initDomain falls back to the main
        // set-up.
        Object domainId = MDC.get(KEY_DOMAIN_ID_FOR_LOG_SPLIT);
        // toString because the MDC holds Object values.
        LoggerRepository repository = domainId == null ? null : DOMAIN_REPOSITORIES.get(domainId.toString());
        // Logger.getLogger uses the default repository, which init configured.
        return repository == null ? Logger.getLogger(name) : repository.getLogger(name);
    }
}
