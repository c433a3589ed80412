/*
 * Authorizes the current user against access objects for actions, UI, data and entity fields, and
 * each public entry point follows the same path. It derives an object version, resolves the access
 * object ID for the user's working domain through a cache, stamps the document's lock status and
 * then hands off to one of four shared authorizer instances. Runtime and data failures are
 * rewrapped as AuthorizationException with a numeric code per area. It also holds a lazily read
 * backend-process flag that decides whether authorization can be skipped.
 */
package com.core.cbx.security.acl;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.locking.service.DocLockManager;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.exception.AuthorizationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public final class AuthorizationUtil {
	public static final String SYS_PROP_BACKEND_PROCESS = "cbx.backendProcess";
	private static final CNTLogger LOGGER = LogFactory
			.getLogger(AuthorizationUtil.class);
	/**
	 * One instance of each authorizer is shared by every call in the JVM, so they hold no per-call
	 * state.
	 */
	private static final ActionAuthorizer actionAuthorizer = new ActionAuthorizer();
	private static final UiAuthorizer uiAuthorizer = new UiAuthorizer();
	private static final DataAuthorizer dataAuthorizer = new DataAuthorizer();
	private static final FieldDenyAuthorizer fieldDenyAuthorizer = new FieldDenyAuthorizer();
	/**
	 * Null means the system property has not been read yet; once set it stays set for the life of
	 * the JVM.
	 */
	private static Boolean isBackendProcess = null;

	private AuthorizationUtil() {
	}

	/**
	 * Resolves the access object for the given type and returns the single right for one action on
	 * the document; the doc must be non-null because the lock-status step throws on null.
	 */
	public static AccessRight authorizeAction(DynamicEntity doc, String objId,
			String objType, String actionId) throws AuthorizationException {
		AccessRight accessRight = null;
		// Called before the try, so an unsupported objType or a null doc for "form"/"entity"
		// raises its own 000001 error instead of being wrapped as 000002.
		int objVersion = getAccessObjVersion(objType, doc);
		try {
			String accessObjId = getAccessObjId(objId, objType, objVersion);
			checkAndAssignLockStatus(doc);
			accessRight = actionAuthorizer.authorize(doc, accessObjId,
					actionId);
			LOGGER.debug("authorizeAction(): objId=" + objId + ", objType="
					+ objType + ", actionId=" + actionId + ", accessRight="
					+ accessRight);
		} catch (RuntimeException e) {
			throw new AuthorizationException("000002",
					"Runtime Exception happen when doing action authorizating, access object ID: "
							+ objId + ", object type: " + objType
							+ ", object version : " + objVersion, e);
		}

		return accessRight;
	}

	/**
	 * Data authorization always uses the "entity" access object of the document's module at the
	 * document's own entity version.
	 */
	public static AccessRight authorizeData(DynamicEntity doc)
			throws AuthorizationException {
		AccessRight accessRight = null;
		String entityName = doc.getEntityName();
		int objVersion = doc.getEntityVersion();
		try {
			// The module code found from the entity name serves as the access object ID, for
			// example a module code "PO" gives the lookup ("PO", "entity", version, domain).
			String objId = EntityDefManager
					.getModuleCodeByEntityName(entityName);
			String accessObjId = getAccessObjId(objId, "entity", objVersion);
			checkAndAssignLockStatus(doc);
			accessRight = dataAuthorizer.authorize(doc, accessObjId);
			LOGGER.debug("authorizeData(): objId=" + objId + ", docId"
					+ doc.getId() + ", accessRight=" + accessRight);
		} catch (DataException e) {
			throw new AuthorizationException("000005",
					"Data Exception happen when doing data authorizating, entity name: "
							+ entityName + ", entity version : " + objVersion, e);
		} catch (RuntimeException e) {
			throw new AuthorizationException(
					"000005",
					"Runtime Exception happen when doing data authorizating, Entity name: "
							+ entityName + ", Entity Version : " + objVersion,
					e);
		}
		return accessRight;
	}

	/**
	 * Same resolution as authorizeData, but the result is compared against a required right by the
	 * data authorizer instead of being returned.
	 */
	public static boolean hasDataAccessRight(DynamicEntity doc,
			AccessRight requireAccessRight) throws AuthorizationException {
		String entityName = doc.getEntityName();
		int objVersion = doc.getEntityVersion();
		try {
			String objId = EntityDefManager
					.getModuleCodeByEntityName(entityName);
			String accessObjId = getAccessObjId(objId, "entity", objVersion);
			checkAndAssignLockStatus(doc);
			boolean hasAccessRight = dataAuthorizer.hasDataAccessRight(doc,
					accessObjId, requireAccessRight);
			LOGGER.debug("hasDataAccessRight(): objId=" + objId + ", docId"
					+ doc.getId() + ", hasAccessRight=" + hasAccessRight);
			return hasAccessRight;

		} catch (DataException e) {
			throw new AuthorizationException("000005",
					"Data Exception happen when doing data authorizating, entity name: "
							+ entityName + ", entity version : " + objVersion, e);
		} catch (RuntimeException e) {
			throw new AuthorizationException(
					"000005",
					"Runtime Exception happen when doing data authorizating, Entity name: "
							+ entityName + ", Entity Version : " + objVersion,
					e);
		}
	}

	/**
	 * Batch form of authorizeAction that returns one ACL object covering all given action IDs and
	 * logs the elapsed milliseconds.
	 */
	public static AclObject getActionsAcl(DynamicEntity doc, String objType,
			String objId, List<String> actionIds) throws AuthorizationException {
		long time = new Date().getTime();
		AclObject aclObject = null;
		int objVersion = getAccessObjVersion(objType, doc);
		try {
			String accessObjId = getAccessObjId(objId, objType, objVersion);
			checkAndAssignLockStatus(doc);
			aclObject = actionAuthorizer
					.authorize(doc, accessObjId, actionIds);
		} catch (RuntimeException e) {
			throw new AuthorizationException("000002",
					"Runtime Exception happen when doing actions authorizating, access object ID: "
							+ objId + " object type: " + objType
							+ ", object version : " + objVersion, e);
		}
		LOGGER.debug("getActionsAcl: " + (new Date().getTime() - time) + " ms");
		return aclObject;
	}

	/**
	 * View-level actions have no document, so the version is fixed at 1 and the lock-status step
	 * is skipped entirely.
	 */
	public static AclObject getViewActionsAcl(String moduleId,
			List<String> actionIds) throws AuthorizationException {
		String objId = moduleId;
		String objType = "view";
		int objVersion = getAccessObjVersion("view", null);
		AclObject aclObject = null;
		try {
			String accessObjId = getAccessObjId(objId, "view", objVersion);
			// A null doc is passed on purpose, because a view is not tied to one record.
			aclObject = actionAuthorizer
					.authorize(null, accessObjId, actionIds);
		} catch (RuntimeException e) {
			throw new AuthorizationException("000002",
					new StringBuilder()
							.append("Runtime Exception happen when doing view actions authorizating, access object ID: ")
							.append(objId).append(" object type: ")
							.append("view").append(", object version : ")
							.append(objVersion).toString(), e);
		}
		return aclObject;
	}

	/**
	 * Resolves the "view" access object at version 1 for the module and returns its UI ACL without
	 * any document.
	 */
	public static AclObject getViewUiAcl(String moduleId)
			throws AuthorizationException {
		long time = new Date().getTime();
		String objId = moduleId;
		String objType = "view";
		int objVersion = getAccessObjVersion("view", null);
		AclObject aclObject = null;
		try {
			String accessObjId = getAccessObjId(objId, "view", objVersion);
			aclObject = uiAuthorizer.authorize(null, accessObjId);

		} catch (RuntimeException e) {
			throw new AuthorizationException(
					"000003",
					new StringBuilder()
							.append("Runtime Exception happen when doing view UI authorizating, object ID: ")
							.append(objId).append(" object type: ")
							.append("view").append(", object version: ")
							.append(objVersion).toString(), e);
		}
		LOGGER.debug("getUiAcl: " + (new Date().getTime() - time) + " ms");
		return aclObject;
	}

	/**
	 * Builds the field-deny ACL for a module's list view from its main entity at that entity's
	 * latest version.
	 */
	public static AclObject getViewEntityAcl(String moduleId)
			throws AuthorizationException {
		AclObject aclObject = null;
		try {
			String mainEntity = EntityDefManager
					.getMainEntityNameInModule(moduleId);
			if (mainEntity == null) {
				LOGGER.warn("WARN",
						"Cannot find the main entity for module: " + moduleId);
				// With an empty deny list, every resource ID starting with "entity" is allowed and
				// anything else is denied, so a missing definition does not block entity fields.
				return new EntityAclObject(new ArrayList<String>());
			}

			Integer version = EntityDefManager
					.getLatestEntityVersion(mainEntity);
			if (version == null) {
				LOGGER.warn("WARN",
						"Cannot find the entity version for module: "
								+ moduleId);
				return new EntityAclObject(new ArrayList<String>());
			}

			// The "view-" prefixed name only appears in error messages; the lookup itself uses the
			// moduleId as a "form" object at the latest version.
			aclObject = getEntityAcl(moduleId, "view-" + mainEntity, version);
		} catch (DataException e) {
			throw new AuthorizationException(
					"000003",
					"Runtime Exception happen when doing view Entity (Field Deny) authorizating, moduleId: "
							+ moduleId, e);
		}
		return aclObject;
	}

	/**
	 * The version comes from objType, so "view" and "system" use 1 and "form"/"entity" use the
	 * document's version.
	 */
	public static AclObject getUiAcl(DynamicEntity doc, String objId,
			String objType) throws AuthorizationException {
		long time = new Date().getTime();
		AclObject aclObject = null;
		int objVersion = getAccessObjVersion(objType, doc);
		try {
			String accessObjId = getAccessObjId(objId, objType, objVersion);
			// A "system" object can be authorized with a null doc, since its version does not
			// depend on the doc and the lock-status step, which rejects null, is skipped.
			if (!StringUtils.equals(objType, "system")) {
				checkAndAssignLockStatus(doc);
			}
			aclObject = uiAuthorizer.authorize(doc, accessObjId);
		} catch (RuntimeException e) {
			throw new AuthorizationException("000003",
					"Runtime Exception happen when doing UI authorizating, object ID: "
							+ objId + " object type: " + objType
							+ ", object version: " + objVersion, e);
		}
		LOGGER.debug("getUiAcl: " + (new Date().getTime() - time) + " ms");
		return aclObject;
	}

	/**
	 * Navigation rights live on the fixed "navi" object of type "system" at version 1.
	 */
	public static AclObject getNaviAcl() throws AuthorizationException {
		long time = new Date().getTime();
		String objId = "navi";
		String objType = "system";
		int objVersion = getAccessObjVersion("system", null);
		AclObject aclObject = null;
		try {
			String accessObjId = getAccessObjId("navi", "system", objVersion);
			aclObject = uiAuthorizer.authorizeNavi(accessObjId);
		} catch (RuntimeException e) {
			throw new AuthorizationException(
					"000003",
					"Runtime Exception happen when doing UI authorizating, object ID: navi object type: system, object version: "
							+ objVersion, e);
		}
		LOGGER.debug("getUiAcl: " + (new Date().getTime() - time) + " ms");
		return aclObject;
	}

	/**
	 * Delegates to the three-argument form with the document's entity name and version.
	 */
	public static AclObject getEntityAcl(DynamicEntity doc, String objId)
			throws AuthorizationException {
		AclObject aclObject = null;

		aclObject = getEntityAcl(objId, doc.getEntityName(),
				Integer.valueOf(doc.getEntityVersion()));

		return aclObject;
	}

	/**
	 * Entity field rights are looked up on the "form" access object; the entity name is only used
	 * in the error message.
	 */
	public static AclObject getEntityAcl(String objId, String entityName,
			Integer entityVer) throws AuthorizationException {
		AclObject aclObject = null;
		try {
			String accessObjId = getAccessObjId(objId, "form", entityVer);
			aclObject = fieldDenyAuthorizer.authorize(accessObjId);
		} catch (RuntimeException e) {
			throw new AuthorizationException(
					"000004",
					"Runtime Exception happen when doing entity authorizating, entity name: "
							+ entityName + ", entity version: " + entityVer, e);
		}
		return aclObject;
	}

	/**
	 * Maps an object type to its version: "view" and "system" give 1, "form" and "entity" give the
	 * doc's entity version, and any other type, including null, fails with 000001.
	 */
	private static int getAccessObjVersion(String objType, DynamicEntity doc)
			throws AuthorizationException {
		if ((StringUtils.equals(objType, "view"))
				|| (StringUtils.equals(objType, "system"))) {
			return 1;
		}
		if ((StringUtils.equals(objType, "form"))
				|| (StringUtils.equals(objType, "entity"))) {
			if (doc != null) {
				return doc.getEntityVersion();
			}
			throw new AuthorizationException("000001",
					"Cannot find the entity version, doc is null");
		}

		throw new AuthorizationException("000001",
				"Cannot find the entity version for the mentioned objType: "
						+ objType);
	}

	/**
	 * Cache key combines objId, type, version and the user's working domain, so the same object in
	 * two domains resolves to two different IDs.
	 */
	public static String getAccessObjId(String objId, String objType,
			int objVersion) throws AuthorizationException {
		try {
			String domainId = AuthenticationUtil.getUserWorkingDomainId();
			GenericCacheManager cacheManager = GenericCacheManager
					.getInstance();
			String cacheKey = cacheManager.generateCacheKey(objId, objType,
					objVersion, domainId);
			// On a hit the cached ID is returned and no query is run.
			if (cacheManager.get("accessObjectCache", cacheKey) != null) {
				return (String) cacheManager.get("accessObjectCache", cacheKey);
			}

			// On a miss it expects exactly one AccessObject row matching all four fields; none
			// found fails with 000007.
			Criterion criterion = new Criterion("AccessObject");
			criterion.addRestriction(Restriction.eq("objectId", objId));
			criterion.addRestriction(Restriction.eq("objectVersion",
					Integer.valueOf(objVersion)));
			criterion.addRestriction(Restriction.eq("objectType", objType));
			criterion.addRestriction(Restriction.eq("domainId", domainId));

			DynamicEntity accessObj = DynamicEntityModel.findUniqueBy(
					criterion, false);
			if (null == accessObj) {
				throw new AuthorizationException("000007",
						"Cannot find Access Object with domain ID : " + domainId
								+ ", object ID :" + objId + ", object type : "
								+ objType + ", object version : " + objVersion);
			}
			// Only IDs that were found get cached, so a lookup that fails queries the database
			// again each time.
			cacheManager.put("accessObjectCache", cacheKey, accessObj.getId());
			return accessObj.getId();
		} catch (DataException e) {
			throw new AuthorizationException("000007",
					"Cannot find Access Object ID with object ID :" + objId
							+ ", object type : " + objType + ", object version : "
							+ objVersion);
		}
	}

	/**
	 * Reads the flag lazily on first use from the "cbx.backendProcess" system property.
	 */
	public static boolean isBackendProcess() {
		if (isBackendProcess != null) {
			return isBackendProcess;
		}
		setIsBackendProcessFromSystemProperty();
		return isBackendProcess;
	}

	/**
	 * Commons-lang toBoolean accepts values such as "true", "yes" or "on" in any case; anything
	 * else, or an absent property, yields false.
	 */
	private static synchronized void setIsBackendProcessFromSystemProperty() {
		String isBackendProcessStr = System
				.getProperty("cbx.backendProcess");
		if (isBackendProcessStr != null) {
			isBackendProcess = Boolean.valueOf(BooleanUtils
					.toBoolean(isBackendProcessStr));
			LOGGER.info("System property: cbx.backendProcess = "
					+ isBackendProcess);
		} else {
			isBackendProcess = Boolean.valueOf(false);
		}
	}

	/**
	 * Returns true only when the JVM is flagged as a backend process and the user's current domain
	 * is exactly "backend".
	 */
	public static boolean skipAuthorizationChecking() {
		if (!isBackendProcess()) {
			return false;
		}
		String currentDomainId = AuthenticationUtil.getUserCurrentDomainId();
		return "backend".equals(currentDomainId);
	}

	/**
	 * Writes the lock state into the document's "lockingStatus" field before it reaches an
	 * authorizer, so the authorizer gets the doc with its current lock state.
	 */
	private static void checkAndAssignLockStatus(DynamicEntity doc)
			throws AuthorizationException {
		if (doc == null) {
			throw new AuthorizationException("000006", "Doc is null");
		}

		boolean lockedByOthers = false;
		boolean lockedBySelf = false;
		String docId = doc.getId();
		try {
			// A new, unsaved entity counts as locked by the current user, so its status is always
			// "$locked".
			if (doc.isNewEntity())
				lockedBySelf = true;
			else {
				lockedBySelf = DocLockManager.isLockedByUser(docId,
						AuthenticationUtil.getUser().getId());
			}
			if (lockedBySelf) {
				LOGGER.debug("Document[" + docId
						+ "] is locked by current user");
				// Returning here skips the other-user check, since a lock held by the user rules
				// out a lock by others.
				doc.putValue("lockingStatus", "$locked");
				return;
			}

			lockedByOthers = DocLockManager.isLockedByOtherUser(docId,
					AuthenticationUtil.getUser().getId());
			if (lockedByOthers) {
				LOGGER.debug("Document[" + docId
						+ "] is locked by other user");
				doc.putValue("lockingStatus", "$lockedByOthers");
			} else {
				LOGGER.debug("Document[" + doc.getId() + "] is unlocked");

				// Clearing the field keeps a stale status from an earlier check off an unlocked
				// document.
				doc.remove("lockingStatus");
			}

		} catch (SystemException e) {
			throw new AuthorizationException("000006",
					"Fail to check and assign the locking status ", e);
		}
	}
}
