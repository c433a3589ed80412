package com.core.cbx.conf.exception;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.FreemarkerUtil;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.resource.service.SystemMessageManager;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.output.StringBuilderWriter;

/**
 * Config Exception Handler
 */
public final class ConfigExceptionHandler {

    /**
     * Lazily created singleton; the creation in getInstance is not synchronized.
     */
    private static ConfigExceptionHandler instance;

    private ConfigExceptionHandler() {
    }

    /**
     * Factory Method
     * 
     * @return ConfigExceptionHandler instance
     */
    public static ConfigExceptionHandler getInstance() {
        if (instance == null) {
            instance = new ConfigExceptionHandler();
        }
        return instance;
    }

    /**
     * Handle exception. Get exception info and then output to log.
     * 
     * @param exception
     *            Exception that need to be handled
     * @return Top level config exception
     */
    public ConfigException handle(Exception exception) {
        // The exception is first normalized, so the rest of the method only deals with a
        // ConfigException.
        ConfigException configException = convertOrRetrieveConfigException(exception);
        Map<String, Object> model = constructModel(configException);
        // This may be null when the template fails, in which case a null message is logged.
        String logMessage = formatExceptionInfo("configException.ftl", model);
        // Fatal exceptions go to the fatal level; all others are logged as errors under the same
        // code.
        if (configException.isFatal()) {
            getLogger().fatal("04000001", logMessage);
        }
        else {
            getLogger().error("04000001", logMessage);
        }
        // The normalized exception is returned so the caller can rethrow it.
        return configException;
    }

    /**
     * If the input parameter is a ConfigException, then return it directly or else it convert the input parameter to a
     * ConfigException and then return the result.
     * 
     * @param e
     *            Exception that need to be handled
     * 
     * @return A ConfigException
     */
    private ConfigException convertOrRetrieveConfigException(Exception e) {
        ConfigException ce = null;
        // An existing ConfigException is returned unchanged; anything else is wrapped as the cause
        // of a new one with the default id.
        if (e instanceof ConfigException) {
            ce = (ConfigException) e;
        }
        else {
            if (e instanceof SystemException) {
                SystemException se = (SystemException) e;
                ce = new ConfigException("000001", se);
            }
            else {
                ce = new ConfigException("000001", e);
            }
        }
        return ce;
    }

    /**
     * Put exception info into a map.
     * 
     * @param configException
     *            Exception that need to be handled
     * @return Info map
     */
    private Map<String, Object> constructModel(ConfigException configException) {
        Map<String, Object> model = new HashMap<String, Object>();
        // These keys must match the names the configException.ftl template expects.
        model.put("refId", configException.getRefId());

        model.put("type", configException.getTypeId());
        model.put("id", configException.getId());
        DateTime datetime = DateTime.now();
        // The timestamp is taken when the exception is handled, not when it was raised.
        model.put("datetime", datetime.format("YYYY-MM-DD hh:mm:ss.ff"));
        // The message is looked up by id with no arguments.
        model.put("message", SystemMessageManager.getInstance().getMessage(configException.getId(), null));
        model.put("description", configException.getMessage());
        model.put("stackTrace", retrieveStackTrace(configException));
        return model;
    }

    private String retrieveStackTrace(ConfigException ce) {
        // A wrapped exception prints the original cause's trace; an unwrapped one prints its own.
        Throwable e = ce.getCause() == null ? ce : ce.getCause();
        StringBuilderWriter sw = new StringBuilderWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.close();
        sw.close();
        return sw.toString();
    }

    /**
     * Format the exception information with 'freemarker' library.
     * 
     * @param template
     *            Freemarker template
     * @param model
     *            Model for freemarker
     * @return Formatted string
     */
    private String formatExceptionInfo(String template, Map<String, Object> model) {
        try {
            return FreemarkerUtil.processTemplateIntoString(template, model);
        }
        catch (IOException e) {
            // Template failures are logged at info level only, so handling an exception never
            // throws a second one.
            getLogger().info("Cannot process the template: " + template, e);
        }
        catch (TemplateException e) {
            getLogger().info("Cannot process the template: " + template, e);
        }

        return null;
    }

    /**
     * Get CNTLogger for logging exception information. If logger module is initialized, return logger in logging
     * module, or else return the common logger.
     * 
     * @return Logger
     */
    private CNTLogger getLogger() {
        // Uses the logging module's logger when it is ready; before that it falls back to the
        // common logger, so errors during startup are still recorded.
        if (LogFactory.getInstance().isInitialized()) {
            return LogFactory.getLogger(this.getClass());
        }
        else {
            return com.core.cbx.common.logging.LogFactory.getLogger(this.getClass());
        }
    }

}
