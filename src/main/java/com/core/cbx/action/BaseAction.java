package com.core.cbx.action;

import com.core.cbx.action.actionContext.Logout;
import com.core.cbx.action.exception.ActionDenyException;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.DocLockedByOthersException;
import com.core.cbx.action.exception.IPChangeActionException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.locking.service.DocLockManager;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.AccessRight;
import com.core.cbx.security.acl.AuthorizationUtil;
import com.core.cbx.security.exception.AuthorizationException;
import com.core.cbx.security.session.CntSessionInfo;
import com.core.cbx.security.session.SessionUtil;
import com.core.cbx.validation.ValidationException;
import com.core.cbx.validation.ValidationModel;
import com.core.cbx.validation.entity.ValidationError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * <p>
 * An Action is the heart of the Entity Engine. It is the controller of what does and not does from the presentation or integration layer
 * side and delegates data to business entities. It spins us the five components of the MVC code base: The Model(Entity), the Service
 * (ActionContext), the View(Presentation module), the Validation(Action) and the Security(Authorisation and Authenication)
 * </p>
 * <p>
 * An action comprises the following steps:
 * <ol>
 * <li>Authorize ¨C Verify whether the current security context has the necessary authority to execute the service</li>
 * <li>Validate ¨C Check any errors for the actionContext</li>
 * <li>Process ¨C Execute the business logic</li>
 * </ol>
 * </p>
 * <p>
 * BaseAction is the default implementation of Action pattern. The execute() method in this class is the challenged method to change the
 * behavior of traditional Action pattern.
 * </p>
 * 
 */

public abstract class BaseAction<T extends BaseActionContext> implements Action<T> {

    /**
     * return code for validation error
     */
    public static final String VALIDATION_ERROR_ID = "02010044";

    /**
     * Action logger
     */
    protected final CNTLogger logger = LogFactory.getLogger(getClass());

    /**
     * The template method to execute the Action. It verifies the client IP and the caller, then runs init, pre-authorize,
     * pre-process, validation, process, post-authorize, post-process and destroy of that actionContext.
     * 
     * @param actionContext
     *        actionContext object
     * @throws ActionException
     *         Action Exception
     */
    public final void execute(T actionContext) throws ActionException {
        // The IP check runs first, so a changed client IP forces logout before any authorization
        // or processing. There is no finally block: if any step throws, the steps after it,
        // including destroy, are skipped.
        verifyClientIP(actionContext); // verify the different client ip
        verifyCallerClass();
        init(actionContext);
        // ACL is checked both before and after process, so changes made to the doc during process
        // are checked again.
        preAuthorize(actionContext);
        preprocess(actionContext);
        validate(actionContext);
        process(actionContext);
        postAuthorize(actionContext);
        postprocess(actionContext);
        destroy(actionContext);
    }

    /**
     * Initialization of action
     * 
     * @param actionContext
     *        action context
     * @throws ActionException
     *         ActionException
     */
    protected void init(T actionContext) throws ActionException {
        // Hook method for subclasses to override.
    }

    /**
     * Pre authorize an action. By default, it will perform ACL checking
     * 
     * @param actionContext
     *        actionContext object
     * @throws ActionException
     *         ActionException
     */
    protected void preAuthorize(T actionContext) throws ActionException {
        logger.info("Begin pre-authorize.");
        aclChecking(actionContext);
        logger.info("End pre-authorize.");
    }

    /**
     * Pre process an action.
     * 
     * @param actionContext
     *        actionContext object
     * @throws ActionException
     *         ActionException
     */
    protected void preprocess(T actionContext) throws ActionException {
        // Hook method for subclasses to override.
    }

    /**
     * Validate the action entity. By default, perform validation using the validation rule framework.
     * 
     * @param actionContext
     *        actionContext object
     * @throws ActionException
     *         Thrown if validation occurs exception or validation error occurs
     */
    protected void validate(T actionContext) throws ActionException {
        // Validation runs only when the context carries a doc. The base action id is passed to the
        // rules as "actionId".
        DynamicEntity doc = actionContext.getDoc();
        if (doc != null) {
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("actionId", actionContext.getBaseActionId());

            List<ValidationError> errors = new ArrayList<ValidationError>();
            boolean valid = true;
            try {
                valid = ValidationModel.validate(doc, errors, context);
            }
            catch (ValidationException e) {
                throw new ActionException("010043", "Error occured during validation.", e);
            }
            if (!valid) {
                logger.debug("Validation errors: " + errors);
                actionContext.setResult("validationError", errors);
                // The result code drops the first two characters of VALIDATION_ERROR_ID, so
                // "02010044" becomes "010044". The errors are available in the result under
                // "validationError".
                throw new ActionException(StringUtils.substring(VALIDATION_ERROR_ID, 2),
                        "The document does not pass validation.");
            }
        }
    }

    /**
     * Process requested operation. It is a abstract method that need to be implemented by concrete action
     * 
     * @param actionContext
     *        actionContext object
     * @throws ActionException
     *         ActionException
     */
    protected abstract void process(T actionContext) throws ActionException;

    /**
     * Post authorize an action. By default, it will perform ACL double checking
     * 
     * @param actionContext
     *        actionContext object
     * @throws ActionException
     *         ActionException
     */
    protected void postAuthorize(T actionContext) throws ActionException {
        logger.info("Begin post-authorize.");
        aclChecking(actionContext);
        logger.info("End post-authorize.");
    }

    /**
     * Post process an action.
     * 
     * @param actionContext
     *        actionContext object
     * @throws ActionException
     *         ActionException
     */
    protected void postprocess(T actionContext) throws ActionException {
        // Hook method for subclasses to override.
    }

    /**
     * Destroy resources of Action
     * 
     * @param actionContext
     *        action context
     * @throws ActionException
     *         ActionException
     */
    protected void destroy(T actionContext) throws ActionException {
        // Hook method for subclasses to override.
    }

    /**
     * Check whether ACL Checking should be skipped.
     * 
     * @param actionContext
     *        action context
     * @return true if ACL checking should be skipped
     */
    private boolean skipAclChecking(T actionContext) {
        // Skip if authorization checking is not required for the current user
        if (AuthorizationUtil.skipAuthorizationChecking()) {
            // The order of these checks matters. The user-level skip comes first, and the system
            // and view object types are skipped even when a doc is present.
            return true;
        }
        // Skip if objectType is system
        if ("system".equals(actionContext.getObjectType())) {
            return true;
        }
        // Skip if objectType is view
        if ("view".equals(actionContext.getObjectType())) {
            return true;
        }
        // Access Right is checked for main entities only
        if (actionContext.getDoc() == null) {
            // Without a doc, ACL checking is never skipped here.
            return false;
        }
        try {
            EntityDefinition entDef = EntityDefManager.getLatestEntityDefinition(actionContext.getDoc().getEntityName());
            if (StringUtils.equals("main", entDef.getType())) {
                return false;
            }
            logger.debug("Skip action ACL checking for non-main entity: " + entDef.getEntityName());
            return true;
        }
        catch (DataException e) {
            // If the definition lookup fails, the check is not skipped, so it falls back to
            // running the ACL check.
            logger.warn(e.getId(), e.getMessage() + actionContext.getDoc().getEntityName());
            return false;
        }
    }

    /**
     * Perform ACL checking for an action
     * 
     * @param actionContext
     *        actionContext object
     * @throws ActionException
     *         ActionException
     */
    private void aclChecking(T actionContext) throws ActionException {
        try {
            DynamicEntity doc = actionContext.getDoc();
            // docId is a label for the lock lookup and log messages. It is a placeholder text when
            // the doc is null or new.
            String docId = null == doc ? "Doc is null" : (doc.isNewEntity() ? "New Document" : doc.getId());

            String objectId = actionContext.getObjectId();
            String objType = actionContext.getObjectType();

            // The action id is the context class name with a lower-case first letter. For example,
            // AddToFavorite becomes "addToFavorite".
            final String actionId = StringUtils.uncapitalize(actionContext.getClass().getSimpleName());

            // skip ACL checking if required
            if (skipAclChecking(actionContext)) {
                logger.info("Skip Action ACL checking, Object ID: " + objectId + ", Object Type: " + objType + ", Action ID: "
                        + actionId);
                return;
            }

            // check if lock doc actually is locked by other user
            if (this instanceof CheckDocLockByOthers) {
                try {
                    DynamicEntity docLockEntity = DocLockManager.getDocLock(docId);
                    Criterion criterion = new Criterion("User");
                    // The action is refused only when another user holds the lock and that user's
                    // record is found. If the record is missing, the check falls through to ACL.
                    if (DocLockManager.isLockedByOtherUser(docLockEntity, AuthenticationUtil.getUser().getId())) {
                        String lockDocUserId = docLockEntity.getString("userId");
                        criterion.addRestriction(Restriction.eq("id", lockDocUserId));
                        DynamicEntity userEntity = DynamicEntityModel.findUniqueBy(criterion, false);
                        if (userEntity != null) {
                            String lockDocUserName = userEntity.getString("firstName") + " "
                                    + userEntity.getString("lastName");
                            throw new DocLockedByOthersException("Doc lock checking, Doc Id: " + docId
                                    + "is locked by another user: " + lockDocUserName, lockDocUserName);
                        }
                    }
                }
                catch (DataException e) {
                    throw new ActionException("015021",
                            "Error occured during checking lock doc.", e);
                }
            }

            try {
                // The version is 1 unless the object is a form with a doc, in which case the doc's
                // entity version is used.
                int objVersion = 1;
                if (StringUtils.equals(objType, "form") && doc != null) {
                    objVersion = doc.getEntityVersion();
                }
                // The returned id is not used. This call only probes whether an access object
                // exists, and when it does not, ACL checking is skipped rather than denied.
                AuthorizationUtil.getAccessObjId(objectId, objType, objVersion);
            }
            catch (AuthorizationException e) {
                logger.warn("WARN", "Skip Action ACL checking as accessObjId cannot be found. Object ID: " + objectId
                        + ", Object Type: " + objType + ", Action ID: " + actionId);
                return;
            }

            // Perform Action ACL Checking
            AccessRight accessRight = AuthorizationUtil.authorizeAction(doc, objectId, objType, actionId);
            logger.info("[Access Right]: " + accessRight + ", DOC ID: " + docId + ", Object ID: " + objectId + ", Object Type: "
                    + objType + ", Action ID: " + actionId);

            // check access rights; returns error if not in right
            if (AccessRight.ACTION_ALLOW != accessRight) {
                throw new ActionDenyException("[Action Deny]: DOC ID: " + docId + ", Object ID: " + objectId + ", Object Type: "
                        + objType + ", Action ID: " + actionId);
            }
        }
        catch (AuthorizationException e) {
            // Authorization failures in either the pre-process or the post-process check are
            // reported with this one code.
            throw new ActionException("012002", "Exception happen when doing action postAuthorize. ", e);
        }
    }

    /**
     * Verifies if caller class is {@link ActionDispatcher} or not.
     */
    private void verifyCallerClass() {
        // A caller other than ActionDispatcher only produces a warning and never stops the action.
        // No caller found means no warning.
        String callerClassName = getCallerClassName();
        if (callerClassName == null) {
            return;
        }
        if (!callerClassName.equals(ActionDispatcher.class.getName())) {
            logger.warn("WARN",
                    StringUtils.join(new String[] { "Action not called from ActionDispather. This will be prohibited in future. Caller = ",
                            callerClassName }));
        }
    }

    /**
     * Gets the name of caller class.This caller class is the class of the caller without consideration to decorator implementations.
     * 
     * @return caller class
     */
    private String getCallerClassName() {
        // find out the caller
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // Returns the class of the first stack frame after the frames of getClass(), or null if no
        // such frame is found.
        String currentClassName = getClass().getName();
        boolean foundCurrentClass = false;
        for (StackTraceElement element : stackTraceElements) {
            String callerName = element.getClassName();
            if (currentClassName.equals(callerName)) {
                foundCurrentClass = true;
                continue;
            }
            if (foundCurrentClass && !currentClassName.equals(callerName)) {
                return callerName;
            }
        }
        return null;
    }

    /**
     * verify client ip
     * 
     * @param actionContext
     *        action context
     * @throws ActionException
     *         action exception
     */
    private void verifyClientIP(T actionContext) throws ActionException {
        // start: verify the ip
        CntSessionInfo curSessionInfo = SessionUtil.getCurrentUserSessionInfo();
        // Logout is exempt because the forced logout below runs through this same method. Without
        // the exemption it would recurse.
        if (curSessionInfo == null || actionContext instanceof Logout) {
            // maybe the login action ,skip;
            return;
        }

        String remoteIp = curSessionInfo.getRemoteAddr();
        // A blank request address skips the comparison.
        if (StringUtils.isNotBlank(remoteIp)) {
            String logonIp = curSessionInfo.getIpAddress();
            if (!StringUtils.equals(remoteIp, logonIp)) {
                logger.info("the ip address of current request : " + remoteIp + ", the logon ip address : " + logonIp);
                // force to log out;
                ActionDispatcher.execute(new Logout());
                throw new IPChangeActionException("IP change detected.");
            }
        }
        // end : verify the ip
    }

}
