package com.core.cbx.action.exception;

import com.core.cbx.action.ActionContext;
import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.FreemarkerUtil;
import com.core.cbx.data.exception.DataDenyException;
import com.core.cbx.resource.service.LabelManager;
import com.core.cbx.security.AuthenticationUtil;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.output.StringBuilderWriter;

/**
 * <p>
 * This is the EXCEPTION HANDLER for CBX action layer.
 * </p>
 * 
 * <ul>
 * <li>Handle the exception occurred while execute Service.</li>
 * <li>Log an error message to data logger.</li>
 * </ul>
 */
public final class ActionExceptionHandler {
    
    /** the action context package name */
    private static final String actionContextPackageName = "actionContext";
    
    /** The logger. */
    private final CNTLogger logger = LogFactory.getLogger(getClass());
    
    /**
     * Constructs <code>ActionExceptionHandler</code>.
     */
    private ActionExceptionHandler() {
    }
    
    /**
     * Singleton instance.
     */
    private static final class SingletonHolder {
        /** The instance to be used. */
        public static ActionExceptionHandler instance = new ActionExceptionHandler();
    }
    
    /**
     * Retrieve the instance of <code>ActionExceptionHandler</code>.
     * 
     * @return ActionExceptionHandler
     */
    public static ActionExceptionHandler getInstance() {
        // The holder class is loaded on the first call, so the instance is created lazily and
        // thread-safely without locking.
        return SingletonHolder.instance;
    }
    
    /**
     * Handle an exception.
     * 
     * @param exception The exception to be handled.
     * @param actionContext the action context
     * @return The formatted action exception.
     */
    public ActionException handle(Exception exception, ActionContext actionContext) {
        
        // Obtain ActionException instance.
        ActionException actionException = convertOrRetrieveActionException(exception);
        
        // Construct exception information for logging and exception.
        Map<String, Object> model = constructModel(actionException, actionContext);
        // This may be null if the template fails, and the null message is still logged.
        String logMessage = formatExceptionInfo("actionException.ftl", model);
        
        // log as info when ActionDenyException
        // log as error when NOT fatal exception
        // log as fatal when fatal exception
        CNTLogger exceptionLogger = getExceptionLogger(actionContext);
        // Deny outranks fatal, so a deny exception is always logged at info level, even if it is
        // marked fatal.
        if (actionException instanceof ActionDenyException)
            exceptionLogger.info(logMessage);
        else if (actionException.isFatal())
            exceptionLogger.fatal("02000001", logMessage);
        else
            exceptionLogger.error("02000001", logMessage);
        
        return actionException;
    }
    
    /**
     * Construct the action class name: the action context's package without the trailing
     * "actionContext", followed by the context's simple name and "Action".
     * 
     * @param actionContext the actionContext
     * @return the class name
     */
    public String getActionClassName(ActionContext actionContext) {
        // With no context there is no class name; the caller then uses the handler's own logger.
        if (actionContext == null)
            return null;
        
        // simply construct action name if action context exists
        String packageName = actionContext.getClass().getPackage().getName();
        // This assumes the package ends in "actionContext". For example, "a.b.actionContext"
        // becomes "a.b.", and with simple name "SaveCtx" the result is "a.b.SaveCtxAction". A
        // shorter package name would make substring throw.
        packageName = packageName.substring(0, packageName.length() - actionContextPackageName.length());
        
        return packageName + actionContext.getClass().getSimpleName() + "Action";
    }
    
    /**
     * Retrieve the logger from action context, if not exist, then use default logger from handler instead.
     * 
     * @param actionContext the actionContext
     * @return the logger
     */
    private CNTLogger getExceptionLogger(ActionContext actionContext) {
        CNTLogger exceptionLogger;
        if (actionContext != null) {
            // Logging under the derived action class name sends the entry to that action's logger
            // category.
            String actionClassName = getActionClassName(actionContext);
            exceptionLogger = LogFactory.getLogger(actionClassName);
        } else {
            exceptionLogger = logger;
        }
        return exceptionLogger;
    }
    
    /**
     * Convert exception to ActionException type.
     * 
     * @param e the raw exception.
     * @return the <code>ActionException</code> instance.
     */
    private ActionException convertOrRetrieveActionException(Exception e) {
        ActionException ae = null;
        // This is checked before the ActionException branch, so a data-layer deny becomes an
        // action deny and is logged at info level.
        if (e instanceof DataDenyException) {
            ae = new ActionDenyException(e);
            
        } else if (e instanceof ActionException) {
            // An existing ActionException is returned as is, keeping its own id and refId.
            ae = (ActionException) e;
            
        } else if (e instanceof SystemException) {
            SystemException se = (SystemException) e;
            // Any other exception is wrapped under the generic id "000001", with the original kept
            // as the cause.
            ae = new ActionException("000001", se);
            
        } else {
            ae = new ActionException("000001", e);
        }
        
        return ae;
    }
    
    /**
     * Construct the model that will be formated.
     * 
     * @param actionException The ActionExcpeiton instance to be attached.
     * @param actionContext the actionContext
     * @return (Map<String, Object>) Model is stored in Map container.
     */
    private Map<String, Object> constructModel(ActionException actionException, ActionContext actionContext) {
        Map<String, Object> model = new HashMap<String, Object>();
        
        // refId of entry point corresponding to ActionException
        model.put("refId", actionException.getRefId());
        // Exception ID
        model.put("type", actionException.getTypeId());
        model.put("id", actionException.getId());
        // Timestamp,Occured time of Exception
        DateTime datetime = DateTime.now();
        // The timestamp is taken when the model is built, not when the exception was thrown.
        model.put("datetime", datetime.format("YYYY-MM-DD hh:mm:ss.ff"));
        // Exception Description string
        model.put("message", LabelManager.getInstance().getLabel(actionException.getId(), null));
        model.put("description", actionException.getMessage());
        
        // Exception trace
        model.put("stackTrace", retrieveStackTrace(actionException));
        // User information is associated with the throw exception, if it's auth exception, the user will be null
        if (AuthenticationUtil.getUser() != null) {
            // No user is present on authentication failures, so loginId is then left out of the
            // model.
            model.put("loginId", AuthenticationUtil.getUser().getUsername());
        }
        
        // the actionContext may be null
        if (actionContext != null) {
            model.put("actionId", actionContext.getClass().getSimpleName());
            
            // action context map
            Map<String, String> actionContextMap = convertToMap(actionContext);
            // This may be null if describe failed; the template gets a null map.
            model.put("actionContextMap", actionContextMap);
            
            // reference info
            model.put("referenceInfo", actionContext.getReferenceInfo());
        }
        
        return model;
    }
    
    /**
     * Retrieve the string of an exception's stack trace.
     * 
     * @param ae The AtionException instance.
     * @return The stack trace string.
     */
    private String retrieveStackTrace(ActionException ae) {
        // Retrieve the cause exception, or the exception itself if there is none
        Throwable e = ae.getCause();
        // The cause's trace is preferred because the wrapper's own frames are those of the
        // conversion. With no cause, the exception's own trace is used.
        if (e == null) {
            e = ae;
        }
        
        StringBuilderWriter sw = new StringBuilderWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        // The writer is closed only to flush it; the text stays in the builder for toString.
        pw.close();
        sw.close();
        return sw.toString();
    }
    
    /**
     * Convert the action context object to map including property name and value.
     * 
     * @param actionContext the action context instance
     * @return the converted map
     */
    private Map<String, String> convertToMap(ActionContext actionContext) {
        Map<String, String> actionContextMap = null;
        try {
            // describe reads every public getter, so any getter that throws ends here and is
            // logged, not thrown again.
            actionContextMap = BeanUtils.describe(actionContext);
        } catch (IllegalAccessException e1) {
            logger.info("Fail to convert actionContext object to map", e1);
        } catch (InvocationTargetException e1) {
            logger.info("Fail to convert actionContext object to map", e1);
        } catch (NoSuchMethodException e1) {
            logger.info("Fail to convert actionContext object to map", e1);
        }
        return actionContextMap;
    }
    
    /**
     * <p>
     * Format the exception, according to "template" and "model".
     * </p>
     * 
     * @param freemarkerName the template file' name
     * @param model the model of exception information.
     * @return String The formatted string, or null if the template cannot be processed
     */
    private String formatExceptionInfo(String freemarkerName, Map<String, Object> model) {
        // process data for template
        try {
            return FreemarkerUtil.processTemplateIntoString(freemarkerName, model);
        } catch (IOException e) {
            logger.info("Cannot process the template: " + freemarkerName, e);
        } catch (TemplateException e) {
            logger.info("Cannot process the template: " + freemarkerName, e);
        }
        return null;
    }
    
}
