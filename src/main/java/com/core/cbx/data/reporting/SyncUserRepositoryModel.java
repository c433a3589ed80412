/*
 * Mirrors application users, roles and user-role links into a reporting server's repository
 * through SyncUserRepositoryMapper. Each domain maps to a tenant key, and users and roles map to
 * repository keys found by login id or role name plus domain. All three lookups are cached in
 * GenericCacheManager, and a missing user or role is inserted with a key from findNextSequence.
 * Syncing a user rewrites its role links, and a role is linked only if it already exists in the
 * repository, so roles should be synced before the users that hold them.
 */
package com.core.cbx.data.reporting;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.reporting.mapper.SyncUserRepositoryMapper;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Jasper Server User Repository management
 * 
 * Synchronizes users, roles and user roles into the Jasper repository.
 */
public final class SyncUserRepositoryModel {

	public static final String RESOURCE_NAME = "jasper";

	private static final CNTLogger LOGGER = LogFactory.getLogger(SyncUserRepositoryModel.class);

	private static final String JASPER_TENANT_ID = "jasperTenantId";
	private static final String JASPER_USER_ID = "jasperUserId";
	private static final String JASPER_ROLE_ID = "jasperRoleId";
	private static final String ROLE_USER = "ROLE_USER";
	private static final String ROOT_JASPER = "organizations";
	private static final String ROOT = "/";
	private static final String ENABLED = "enabled";
	

	private SyncUserRepositoryModel() {

	}

	/**
	 * The cache key is built from the domain id as given, but the root domain "/" is looked up as
	 * the "organizations" tenant. A null result is stored but reads back as a miss, so an unmapped
	 * domain is queried again on each call.
	 */
	private static Integer getDomainPrimaryKey(Connection conn, String domainId) throws DataException {
		GenericCacheManager cacheManager = GenericCacheManager.getInstance();
		String cacheKey = cacheManager.generateCacheKey(domainId);

		// Jasper Tenant Map to Domain
		if (cacheManager.get("reportDomainPrimaryKey", cacheKey) != null) {
			return (Integer) cacheManager.get("reportDomainPrimaryKey", cacheKey);
		} else {
			if (ROOT.equals(domainId)) {
				domainId = ROOT_JASPER;
			}
			Integer result = getSyncUserRepositoryMapper(conn).findDomainPrimaryKey(domainId);
			cacheManager.put("reportDomainPrimaryKey", cacheKey, result);
			return result;
		}
	}

	private static Integer getUserPrimaryKey(Connection conn, DynamicEntity user) throws DataException {
		GenericCacheManager cacheManager = GenericCacheManager.getInstance();
		String cacheKey = cacheManager.generateCacheKey(user.get("loginId"), user.get("domainId"));

		// Jasper User Map to User by login ID & Domain
		if (cacheManager.get("reportUserPrimaryKey", cacheKey) != null) {
			return (Integer) cacheManager.get("reportUserPrimaryKey", cacheKey);
		} else {
			Integer result = getSyncUserRepositoryMapper(conn).findUserPrimaryKey(user);
			cacheManager.put("reportUserPrimaryKey", cacheKey, result);
			return result;
		}
	}

	private static Integer getRolePrimaryKey(Connection conn, Map<String, Object> role) throws DataException {

		GenericCacheManager cacheManager = GenericCacheManager.getInstance();
		String cacheKey = cacheManager.generateCacheKey(role.get("name"), role.get("domainId"));

		// Jasper Role Map to Role by Name & Domain
		if (cacheManager.get("reportRolePrimaryKey", cacheKey) != null) {
			return (Integer) cacheManager.get("reportRolePrimaryKey", cacheKey);
		} else {
			Integer result = getSyncUserRepositoryMapper(conn).findRolePrimaryKey(role);
			cacheManager.put("reportRolePrimaryKey", cacheKey, result);
			return result;
		}
	}

	/**
	 * Returns false without touching the user when its domain has no tenant. Otherwise it stores
	 * jasperTenantId and jasperUserId on the entity. A user not yet in the repository gets the
	 * next sequence value as its key, is inserted, and the new key is cached under the same key
	 * getUserPrimaryKey reads.
	 */
	private static boolean updateUserEntity(Connection conn, DynamicEntity user) throws DataException {

		GenericCacheManager cacheManager = GenericCacheManager.getInstance();

		Integer jasperTenantId = getDomainPrimaryKey(conn, (String) user.get("domainId"));
		if (jasperTenantId == null) {
			return false;
		}

		user.put(JASPER_TENANT_ID, jasperTenantId);
		Integer jasperUserId = getUserPrimaryKey(conn, user);
		user.put(JASPER_USER_ID, jasperUserId);

		if (jasperUserId == null) {
			// New User
			String cacheKey = cacheManager.generateCacheKey(user.get("loginId"), user.get("domainId"));

			jasperUserId = getSyncUserRepositoryMapper(conn).findNextSequence();
			user.put(JASPER_USER_ID, jasperUserId);
			getSyncUserRepositoryMapper(conn).insertUserRecord(user);
			cacheManager.put("reportUserPrimaryKey", cacheKey, jasperUserId);
		}

		return true;

	}

	/**
	 * Same flow as updateUserEntity, applied to roles and keyed by role name and domain.
	 */
	private static boolean updateRoleEntity(Connection conn, DynamicEntity role) throws DataException {

		GenericCacheManager cacheManager = GenericCacheManager.getInstance();

		Integer jasperTenantId = getDomainPrimaryKey(conn, (String) role.get("domainId"));
		if (jasperTenantId == null) {
			return false;
		}

		role.put(JASPER_TENANT_ID, jasperTenantId);
		Integer jasperRoleId = getRolePrimaryKey(conn, role);
		role.put(JASPER_ROLE_ID, jasperRoleId);

		if (jasperRoleId == null) {
			// New Role
			String cacheKey = cacheManager.generateCacheKey(role.get("name"), role.get("domainId"));

			jasperRoleId = getSyncUserRepositoryMapper(conn).findNextSequence();
			role.put(JASPER_ROLE_ID, jasperRoleId);
			getSyncUserRepositoryMapper(conn).insertRoleRecord(role);
			cacheManager.put("reportRolePrimaryKey", cacheKey, jasperRoleId);
		}

		return true;

	}

	/**
	 * Sets the "enabled" flag from docStatus: "active" gives true, anything else, including null,
	 * gives false. Each user whose domain has a tenant is inserted if new, has its record updated
	 * and its role links rewritten; a newly inserted user is also updated in the same pass. Users
	 * without a tenant are skipped silently.
	 */
	public static void syncUserEntities(Connection conn, List<DynamicEntity> users) throws DataException {
		// User

		for (DynamicEntity user : users) {

			//Set Enabled flag
			if (StringUtils.equals(user.getString("docStatus"), "active")) {
				user.put(ENABLED, Boolean.TRUE);
			} else {
				user.put(ENABLED, Boolean.FALSE);
			}

			if (updateUserEntity(conn, user)) {
				LOGGER.debug("Syncing user " + user.get("loginId") + "@" + user.get("domainId"));
				// Inactive user has the ENABLED Flag set to FALSE
				getSyncUserRepositoryMapper(conn).updateUserRecord(user);
				syncUserRoleEntities(conn, user);
			}
		}

	}

	/**
	 * Inserts missing roles and updates each role whose domain has a tenant; roles of domains
	 * without a tenant are skipped.
	 */
	public static void syncRoleEntities(Connection conn, List<DynamicEntity> roles) throws DataException {
		// Role
		for (DynamicEntity role : roles) {
			if (updateRoleEntity(conn, role)) {
				LOGGER.debug("Syncing role " + role.get("name") + "@" + role.get("domainId"));
				getSyncUserRepositoryMapper(conn).updateRoleRecord(role);
			}
		}

	}

	/**
	 * Deletes all existing links for the user first, then adds the root-tenant ROLE_USER role and
	 * each role assigned in the application. Roles with no repository key are left unlinked and
	 * raise no error.
	 */
	private static void syncUserRoleEntities(Connection conn, DynamicEntity user) throws DataException {
		getSyncUserRepositoryMapper(conn).deleteExistingUserRole(user);

		// All user has ROLE_USER Role
		Map<String, Object> roleUser = new HashMap<String, Object>();
		roleUser.put("name", ROLE_USER);
		roleUser.put("domainId", ROOT_JASPER);
		roleUser.put(JASPER_TENANT_ID, getDomainPrimaryKey(conn, ROOT_JASPER));
		Integer roleUserId = getRolePrimaryKey(conn, roleUser);

		if (roleUserId != null) {
			getSyncUserRepositoryMapper(conn).insertUserRole((Integer) user.get(JASPER_USER_ID), roleUserId);
		}

		// Roles assigned to the user
		Connection localConn = DaoFactory.getInstance().getConnection();
		List<Map<String, Object>> roles = null;
		try {
			roles = getSyncUserRepositoryMapper(localConn).findUserRole(user.getId());
		} finally {
			DBUtility.close(localConn);
		}

		for (Map<String, Object> role : roles) {

			Map<String, Object> r = new HashMap<String, Object>();

			// A fresh map carrying only name, domain and tenant is built so the cached role-key
			// lookup uses the same key parts as updateRoleEntity.
			r.put("name", role.get("name"));
			r.put("domainId", role.get("domainId"));
			r.put(JASPER_TENANT_ID, getDomainPrimaryKey(conn, (String) role.get("domainId")));
			Integer roleId = getRolePrimaryKey(conn, r);

			if (roleId != null) {
				getSyncUserRepositoryMapper(conn).insertUserRole((Integer) user.get(JASPER_USER_ID), roleId);
			}

		}

	}

	private static SyncUserRepositoryMapper getSyncUserRepositoryMapper(Connection conn) throws DataException {
		return DaoFactory.getMapper(conn, SyncUserRepositoryMapper.class);
	}

	

}
