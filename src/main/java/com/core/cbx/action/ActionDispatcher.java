package com.core.cbx.action;

import com.core.cbx.action.actionContext.ForgetPassword;
import com.core.cbx.action.actionContext.GetPasswordPolicy;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.RequestRegisterIp;
import com.core.cbx.action.actionContext.ResetPassword;
import com.core.cbx.action.actionContext.UserRegisterIp;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.common.timing.LoggingStopWatch;
import com.core.cbx.common.timing.StopWatch;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.event.EventDispatcher;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.exception.AuthenticationException;
import com.core.cbx.security.user.CntUser;
import com.core.cbx.transaction.TransactionManager;
import com.core.cbx.util.ContextMessageUtil;

import java.util.List;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A class dispatches to the action defined for an operation.
 * 
 */
public final class ActionDispatcher {

    /**
     * Classes are looked up by convention as com.core.<domain>.[<objectId>.]action.<Name>Action.
     * The root domain "/" maps to com.core.cbx. instead.
     */
    private static final String PKG_COM_CORE = "com.core.";
    private static final String PKG_COM_CORE_CNT = "com.core.cbx.";
    private static final String PKG_ACTION = "action.";
    private static final String SUFFIX_ACTION = "Action";
    private static final String ROOT_DOMAIN = "/";
    /**
     * This is read without synchronization in execute, so several threads may all enter
     * preCacheActionMapping. The synchronized re-check there stops the work from repeating.
     */
    private static boolean hasPreCached = false;
    private static final String USER_ANME_ANONYMOUS = "Anonymous User";
    private static final CNTLogger LOGGER = LogFactory.getLogger(ActionDispatcher.class);

    private ActionDispatcher() {}

    /**
     * Pre-caches the action mapping.
     * @throws DataException
     */
    public static synchronized void preCacheActionMapping() throws DataException {
        // The check is repeated inside the lock so a concurrent first call does not load the
        // mappings twice.
        if (hasPreCached) {
            return;
        }

        try {
            Criterion criterion = new Criterion("ActionMap");
            List<DynamicEntity> list = DynamicEntityModel.findEntities(criterion, false);
            for (DynamicEntity actionMap : list) {
                String actionClassPath = actionMap.getString("actionClass");

                Class<? extends Action<?>> actionClass = getClass(actionClassPath);
                if (actionClass == null) {
                    LOGGER.warn("WARN",
                            "Cannot find the action class to add to cache: " + actionClassPath);
                    // Mappings whose class cannot be loaded are skipped, not fatal, so one bad row
                    // does not block the rest.
                    continue;
                }

                putClassToCache(actionMap.getString("domainId"),
                        actionMap.getString("accessObjectId", ""),
                        actionMap.getString("actionId", ""), actionClass);
            }

            // The flag is set only after every row is processed. A DataException leaves it false,
            // so the next execute tries again.
            hasPreCached = true;
        } catch (DataException e) {
            // The original exception is replaced, so its cause is not kept.
            throw new DataException("070074", "Failed to pre-cache the action mapping");
        }
    }

    /**
     * Executes an action.
     * 
     * @param actionContext The action context to be executed.
     * @throws ActionException When there is any error.
     */
    public static void execute(ActionContext actionContext) throws ActionException {
        try {
            if (!hasPreCached) {
                preCacheActionMapping();
            }

            // Actions in requireLogin's exemption list run without a login, since they are what
            // lets a user log in or recover access.
            if (requireLogin(actionContext) && !AuthenticationUtil.checkLogin()) {
                throw new AuthenticationException("000002");
            }

            verifyCallerClass();

            String actionName = actionContext.getClass().getSimpleName();
            LOGGER.info(getUserName() + " start running " + actionName);

            Class<?> actionClass = getActionClass(actionName, actionContext.getObjectId(),
                    actionContext.getObjectType(),
                    actionContext.getObjectVersion());
            if (actionClass == null) {
                throw new ActionException("000004", "The action class cannot be found, " + actionName);
            }

            @SuppressWarnings("unchecked")
            Action<ActionContext> action = (Action<ActionContext>) actionClass.newInstance();
            StopWatch sw = new LoggingStopWatch("ServiceAction", actionName, getUserName());

            DaoFactory.getInstance().logConnInfo();

            // Nobody is logged in on the password and IP confirmation pages: these actions read
            // and save under a temporary system login, as PasswordModel.getPasswordPolicy reads.
            boolean tempLogin = (actionContext instanceof ForgetPassword || actionContext instanceof ResetPassword
                    || actionContext instanceof UserRegisterIp) && AuthenticationUtil.getUser() == null;
            if (tempLogin) {
                AuthenticationUtil.systemTempLogin();
            }
            sw.start();
            try {
                excuteAction(action, actionContext);
            } finally {
                if (tempLogin) {
                    AuthenticationUtil.systemTempLogout();
                }
            }
            sw.stop();

            DaoFactory.getInstance().logConnInfo(
                    ContextMessageUtil.buildServiceActionContextMessage(actionContext));

            // The execute time is set only on success. Failures leave it unset.
            actionContext.setExecuteTime(sw.elapse());

            LOGGER.info(getUserName() + " end running " + actionName);
        } catch (Exception e) {
            // Every exception, checked or runtime, is turned by the handler into an
            // ActionException.
            throw ActionExceptionHandler.getInstance().handle(e, actionContext);
        } finally {
            try {
                // Auditing runs on both success and failure. An audit failure is only logged so it
                // does not hide the action's outcome.
                LOGGER.audit(actionContext);
            } catch (DataException e) {
                LOGGER.info("Cannot audit the action");
            }
        }
    }

    private static boolean requireLogin(ActionContext actionContext) {
        return !(actionContext instanceof Login) && !(actionContext instanceof RequestRegisterIp)
                && !(actionContext instanceof UserRegisterIp) && !(actionContext instanceof ForgetPassword)
                && !(actionContext instanceof ResetPassword) && !(actionContext instanceof GetPasswordPolicy);
    }

    /**
     * Verifies the caller class of the action.
     */
    private static void verifyCallerClass() {
        String callerClassName = getCallerClassName();

        if (callerClassName == null) {
            return;
        }

        LOGGER.debug("Action called from :" + callerClassName);

        // This compares against the interface name Action, not concrete action classes. The
        // warning fires only when the caller's class name is exactly that.
        boolean isCallerActionClass = callerClassName.equals(Action.class.getName());
        boolean isCallerBachActionClass = callerClassName.equals(BatchAction.class.getName());

        if (isCallerActionClass && !isCallerBachActionClass) {
            LOGGER.warn("WARN",
                    "Action called from an action class. This will be prohibited in future.");
        }
    }

    /**
     * Gets the class name who called the action.
     * 
     * @return Class name of the caller.
     */
    private static String getCallerClassName() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        String currentClassName = ActionDispatcher.class.getName();
        boolean foundCurrentClass = false;

        // The first frame after the last run of dispatcher frames is taken as the caller. Frames
        // before the dispatcher, such as Thread.getStackTrace, are skipped.
        for (StackTraceElement element : stackTraceElements) {
            String callerName = element.getClassName();
            if (currentClassName.equals(callerName)) {
                foundCurrentClass = true;
            } else if (foundCurrentClass && !currentClassName.equals(callerName)) {
                return callerName;
            }
        }
        return null;
    }


    private static String getUserName() {
        CntUser cntUser = AuthenticationUtil.getUser();
        if (cntUser != null) {
            return cntUser.getUsername();
        }
        return USER_ANME_ANONYMOUS;
    }

    /**
     * Executes action in transaction if necessary.
     * 
     * @param action The action to be executed.
     * @param actionContext The action context for the action.
     * @throws Exception When there is any error.
     */
    private static void excuteAction(Action<ActionContext> action, ActionContext actionContext) throws Exception {

        boolean isBatchAction = action instanceof BatchAction;
        boolean isTransactional = action instanceof Transactional;

        // Batch actions never run in the dispatcher's transaction, even when they are marked
        // Transactional.
        if (!isBatchAction && isTransactional) {
            executeActionInTransaction(action, actionContext);
        } else {
            if (isTransactional) {
                LOGGER.info("Action [" + action.getClass().getSimpleName()
                        + "] not allowed to run in transaction");
            }
            action.execute(actionContext);
        }
        // Events are dispatched after the transaction has committed. If the action fails, no event
        // is sent.
        EventDispatcher.dispatchActionEvent(actionContext);
        EventDispatcher.processQueue();
    }

    private static void executeActionInTransaction(Action<ActionContext> action,
            ActionContext actionContext) throws Exception {

        UserTransaction utx = TransactionManager.getUserTransaction();

        // only begin a new transaction when none is active yet
        boolean newTx = (utx != null && (utx.getStatus() != Status.STATUS_ACTIVE));

        try {
            if (newTx) {
                TransactionManager.begin(utx);
            }

            action.execute(actionContext);

            if (newTx) {
                TransactionManager.commit(utx);
            }
        } catch (Exception e) {
            if (newTx) {
                TransactionManager.rollback(utx);
            }

            throw e;
        }
    }

    /**
     * Gets the action class according to action name, object Id, object Type and object Version.
     * 
     * @param actionName Action name.
     * @param objectId Object ID.
     * @param objectType Object Type.
     * @param objectVersion Object Version.
     * @return The action class with the provided information.
     * @throws DataException
     * @throws ClassNotFoundException
     */
    private static Class<? extends Action<?>> getActionClass(String actionName, String objectId,
            String objectType, int objectVersion) throws DataException, ClassNotFoundException {

        // domain specific cache
        String domainId = AuthenticationUtil.getUserWorkingDomainId();

        // The lookup order runs from most to least specific: domain+object, root+object,
        // domain+default, root+default, then the classpath. A hit at a lower level is cached under
        // the full domain+object key, so the next call finds it at once.
        Class<? extends Action<?>> actionClass = getClassFromCache(domainId, objectId, actionName);
        if (actionClass != null) {
            LOGGER.debug("Action class returned from cache: " + domainId + ":" + objectId + ":"
                    + actionName);
            return actionClass;
        }

        // default object Id specific cache
        if (StringUtils.isBlank(objectId)) {
            LOGGER.warn("02000004", "objectId is blank");
        } else if (!"system".equals(objectType)) {
            actionClass = getClassFromCache(ROOT_DOMAIN, objectId, actionName);
            if (actionClass != null) {
                LOGGER.debug("Running action using class: " + ROOT_DOMAIN + ":" + objectId + ":"
                        + actionName);
                putClassToCache(domainId, objectId, actionName, actionClass);
                return actionClass;
            }
        }

        // domain specific cache using default action
        if (domainId != null) {
            actionClass = getClassFromCache(domainId, "", actionName);
            if (actionClass != null) {
                LOGGER.debug("Running action using class: " + domainId + "::" + actionName);
                putClassToCache(domainId, objectId, actionName, actionClass);
                return actionClass;
            }
        }

        // default domain default object Id cache
        actionClass = getClassFromCache(ROOT_DOMAIN, "", actionName);
        if (actionClass != null) {
            LOGGER.debug("Running action using class: " + ROOT_DOMAIN + "::" + actionName);
            putClassToCache(domainId, objectId, actionName, actionClass);
            return actionClass;
        }

        // get from class path
        return getClassFromClassPath(actionName, objectId, objectType, domainId);
    }

    /**
     * Gets the action class according to action name, object Id, object Type and domain Id from classpath.
     * 
     * @param actionName Action name.
     * @param objectId Object ID.
     * @param objectType Object Type.
     * @param domainId Domain ID
     * @return The action class with the provided information.
     * @throws DataException
     */
    private static Class<? extends Action<?>> getClassFromClassPath(String actionName,
            String objectId, String objectType, String domainId) throws DataException {
        Class<? extends Action<?>> actionClass = null;
        // domain specific class path using object Id
        if (!StringUtils.isBlank(objectId) && !"system".equals(objectType)) {
            actionClass = getClassFromClassPath(domainId, objectId, actionName);

            if (actionClass != null) {
                LOGGER.debug("Using class in classpath: " + domainId + ":" + objectId + ":"
                        + actionName);
                putClassToCache(domainId, objectId, actionName, actionClass);
                return actionClass;
            }

            // default domain specific class path using object Id
            actionClass = getClassFromClassPath(ROOT_DOMAIN, objectId, actionName);
            if (actionClass != null) {
                LOGGER.debug("Using class in classpath: " + ROOT_DOMAIN + ":" + objectId + ":"
                        + actionName);
                putClassToCache(domainId, objectId, actionName, actionClass);
                return actionClass;
            }
        }

        // domain specific default object Id class path
        if (domainId != null) {
            actionClass = getClassFromClassPath(domainId, "", actionName);
            if (actionClass != null) {
                LOGGER.debug("Using class in classpath: " + domainId + "::" + actionName);
                putClassToCache(domainId, objectId, actionName, actionClass);
                return actionClass;
            }
        }

        // default domain default object Id class path
        actionClass = getClassFromClassPath(ROOT_DOMAIN, "", actionName);
        if (actionClass == null) {
            LOGGER.warn("WARN", "Cannot find class in classpath: "
                    + domainId + ":" + objectId + ":" + actionName);
            return null;
        } else {
            LOGGER.debug("Using class in classpath: " + ROOT_DOMAIN + "::" + actionName);
            putClassToCache(domainId, objectId, actionName, actionClass);
            return actionClass;
        }
    }

    /**
     * Gets the action class according to action name, object Id, and domain Id from cache.
     * If the action is not found and the app is in dev mode, get the class from class path dynamically. 
     * 
     * @param domainId Domain ID
     * @param objectId Object ID.
     * @param actionName Action name.
     * @return The action class with the provided information.
     * @throws DataException
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Action<?>> getClassFromCache(String domainId, String objectId,
            String actionName) throws DataException {

        try {
            String domainIdLower = StringUtils.lowerCase(domainId);
            String objectIdLower = StringUtils.lowerCase(objectId);

            GenericCacheManager cacheManager = GenericCacheManager.getInstance();

            // Keys use lower-cased domain and object IDs, so lookups ignore case. The action name
            // keeps its case.
            String cacheKey = cacheManager.generateCacheKey(domainIdLower, objectIdLower, actionName);
            Class<? extends Action<?>> actionClass = (Class<? extends Action<?>>) cacheManager.get(
                    "actionDispatcherCache", cacheKey);
            if (actionClass != null) {
                return actionClass;
            }

            // Outside dev mode a cache miss is final at this level. In dev mode each level also
            // probes the classpath.
            if (!isDevMode()) {
                return null;
            }

            // in dev mode, get class from class path if class is not found
            return getClassFromClassPath(domainId, objectId, actionName);
        } catch (DataException e) {
            throw new DataException("070076", "Failed to get the class from cache");
        }
    }

    /**
     * Gets action class from class path according to the information.
     * 
     * @param domainId Domain ID.
     * @param objectId Object ID.
     * @param actionName Action name.
     * @return Action class according to the information.
     * @throws DataException
     */
    private static Class<? extends Action<?>> getClassFromClassPath(String domainId, String objectId,
            String actionName) throws DataException {
        String domainIdLower = StringUtils.lowerCase(domainId);
        String objectIdLower = StringUtils.lowerCase(objectId);

        // For example, domain "ABC", object "Order" and action "Save" give
        // com.core.abc.order.action.SaveAction. Root "/" with no object gives
        // com.core.cbx.action.SaveAction.
        String strActionClass = (StringUtils.equals(domainIdLower, ROOT_DOMAIN) ? PKG_COM_CORE_CNT : PKG_COM_CORE
                + domainIdLower + ".") + (StringUtils.isEmpty(objectIdLower) ? ""
                        : (objectIdLower + ".")) + PKG_ACTION + actionName + SUFFIX_ACTION;

        // The message says dev mode, but this method is also called from the classpath fallback in
        // non-dev mode.
        LOGGER.info("In Dev mode (sys.mode=dev), load the action class dynamically: "
                + strActionClass);
        return getClass(strActionClass);
    }

    /**
     * Caches the action class using domain ID, object ID and action name as the key.
     * 
     * @param domainId Domain ID.
     * @param objectId Object ID.
     * @param actionName Action name.
     * @param actionClass Action class to be cached.
     * @throws DataException
     */
    private static void putClassToCache(String domainId, String objectId, String actionName,
            Class<? extends Action<?>> actionClass) throws DataException {

        try {
            String domainIdLower = StringUtils.lowerCase(domainId);
            String objectIdLower = StringUtils.lowerCase(objectId);
            GenericCacheManager cacheManager = GenericCacheManager.getInstance();

            String cacheKey = cacheManager.generateCacheKey(domainIdLower, objectIdLower, actionName);
            LOGGER.debug("Caching Action class: " + domainIdLower + ":" + objectIdLower + ":"
                    + actionName + "==>" + actionClass.getName());
            cacheManager.put("actionDispatcherCache", cacheKey, actionClass);
        } catch (DataException e) {
            throw new DataException("070075", "Failed to put the class to cache");
        }
    }

    /**
     * Gets the action class according to class path.
     * 
     * @param className The fully qualified name of desired class.
     * @return Action class of the action class path.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Action<?>> getClass(String className) {
        if (StringUtils.isBlank(className)) {
            return null;
        }
        try {
            // package part is lower-cased, simple class name is kept as is
            int idx = StringUtils.lastIndexOf(className, ".");
            // For example, com.core.ABC.action.SaveAction becomes com.core.abc.action.SaveAction.
            // When there is no dot, idx is -1 and the name becomes lower-cased whole plus itself.
            String modifiedClazzName = StringUtils.lowerCase(StringUtils.substring(className, 0, idx))
                    + StringUtils.substring(className, idx);

            // ClassNotFoundException yields null. The unchecked cast does not check that the class
            // really implements Action.
            return (Class<? extends Action<?>>) ClassUtils.getClass(modifiedClazzName);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static boolean isDevMode() {
        return StringUtils.equalsIgnoreCase(SystemConfigManager.getInstance().getConfigValue(
                "sys.mode", ROOT_DOMAIN),
                "dev");
    }

}
