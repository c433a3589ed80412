/*
 * Builds the navigation modules a user may see in their working domain and caches the result per
 * user. Modules and entries are dropped when their ACL right is UI_HIDDEN or their domain is
 * neither "/" nor the working domain. Entry groups that no remaining entry points to are also
 * dropped. When a default module or entry is removed, the first survivor becomes the default.
 * getUserNavigationList reads the cache first and rebuilds only on a miss. The cache holds a
 * per-user map in the "userNaviModules" region, keyed by working domain id, and
 * clearUserCachedNavigationList drops the whole map.
 */
package com.core.cbx.util;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.AccessRight;
import com.core.cbx.security.acl.AclObject;
import com.core.cbx.security.acl.AuthorizationUtil;
import com.core.cbx.security.exception.AuthorizationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Navigation related utility.
 */
public final class NaviUtil {
	/** Constant: Navigation Entry Type */
	public static final String NAVI_TYPE_ENTRY = "Entry";
	/** Constant: Navigation Entry Group Type */
	public static final String NAVI_TYPE_ENTRY_GROUP = "EntryGroup";
	private static final CNTLogger LOGGER = LogFactory.getLogger(NaviUtil.class);
	private static final String RES_ID_UI = "ui.";
	private static final String RES_ID_DOT = ".";
	private static final String ROOT_DOMAIN = "/";

	private NaviUtil() {
		// Empty
	}

	/**
	 * Retrieve user navigation list from Navigation module.
	 * 
	 * @param userId User ID
	 * @return List
	 * @throws DataException
	 * @throws AuthorizationException
	 */
	public static List<DynamicEntity> getUserNavigationList(final String userId) throws DataException,
			AuthorizationException {
		// Set when a skipped module was the default, so the first kept module can take over that
		// role after the loop.
		boolean noDefaultInModules = false;

		String workingDomainId = AuthenticationUtil.getUserWorkingDomainId();

		List<DynamicEntity> modules = getCachedModules(workingDomainId, userId);

		// An empty cached list counts as a miss, so a user with no visible module rebuilds the
		// list on every call.
		if (CollectionUtils.isNotEmpty(modules)) {
			return modules;
		}

		// Sorting by seq ascending makes modules.get(0) at the end the lowest-seq module that was
		// kept.
		Criterion criterion = new Criterion("NaviModule");
		criterion.addOrder(Order.asc("seq"));
		List<DynamicEntity> naviModules = DynamicEntityModel.findEntities(criterion, true);

		modules = new ArrayList<DynamicEntity>();
		AclObject aclObject = AuthorizationUtil.getNaviAcl();

		for (DynamicEntity naviModule : naviModules) {
			// Module resource id is "ui." plus the module id, e.g. module "M1" gives "ui.M1".
			String resId = RES_ID_UI + naviModule.getId();
			AccessRight accessRight = aclObject.getAccessRight(resId);

			LOGGER.debug("NaviModule: " + resId + " : " + accessRight);

			String moduleDomainId = naviModule.getString("domainId");

			// A hidden or foreign-domain module is skipped whole; its entries are never examined.
			if ((accessRight == AccessRight.UI_HIDDEN) || !isUserOrRootDomain(moduleDomainId)) {
				if (naviModule.getBoolean("isDefault", Boolean.FALSE)) {
					noDefaultInModules = true;
				}
				continue;
			}

			// Removals below are applied to this collection, and the module holding it is what
			// goes into the cached list.
			Collection<DynamicEntity> entries = naviModule.getEntityCollection("entries");
			List<DynamicEntity> removedEntries = new ArrayList<DynamicEntity>();
			boolean noDefaultInEntries = false;

			for (DynamicEntity entry : entries) {
				// Entry resource id nests under the module, e.g. "ui.M1.E1" for entry "E1".
				resId = RES_ID_UI + naviModule.getId() + RES_ID_DOT + entry.getString("naviEntryId");
				accessRight = aclObject.getAccessRight(resId);

				LOGGER.debug("NaviEntry: " + resId + " : " + accessRight);

				String entryDomainId = entry.getString("domainId");

				// Entries to remove are gathered and removed after the loop, so the collection is
				// not modified while it is iterated.
				if ((accessRight != AccessRight.UI_HIDDEN) && isUserOrRootDomain(entryDomainId)) {
					continue;
				}

				if (entry.getBoolean("isDefault", Boolean.FALSE)) {
					noDefaultInEntries = true;
				}

				removedEntries.add(entry);
			}

			entries.removeAll(removedEntries);

			// Group pruning: every non-"Entry" item counts as a group keyed by naviEntryId. A
			// group survives only if some remaining Entry names it in entryGroup. For example,
			// groups G1 and G2 with one entry in G1 leaves G2 removed.
			List<String> parentGrps = new ArrayList<String>();
			List<String> remainGrps = new ArrayList<String>();
			Map<String, DynamicEntity> grpMap = new HashMap<String, DynamicEntity>();

			for (DynamicEntity entry : entries) {
				if (StringUtils.equals(entry.getString("type"), NAVI_TYPE_ENTRY)) {
					if (StringUtils.isNotBlank(entry.getString("entryGroup"))) {
						parentGrps.add(entry.getString("entryGroup"));
					}

					continue;
				}

				grpMap.put(entry.getString("naviEntryId"), entry);
				remainGrps.add(entry.getString("naviEntryId"));
			}

			remainGrps.removeAll(parentGrps);

			for (String removeGrp : remainGrps) {
				DynamicEntity groupEntry = grpMap.get(removeGrp);
				LOGGER.debug("Remove the groupEntry: " + removeGrp);
				entries.remove(groupEntry);
			}

			// Only a removed default entry triggers re-election; removing a group never does. The
			// first item of type Entry in iteration order becomes the default.
			if (entries.size() > 0) {
				if (noDefaultInEntries) {
					LOGGER.debug("Set default to the first entry");

					for (DynamicEntity entry : entries) {
						if (StringUtils.equals(entry.getString("type"), NAVI_TYPE_ENTRY)) {
							LOGGER.debug(">> Default is: " + entry.getString("naviEntryId"));
							entry.put("isDefault", Boolean.TRUE);
							break;
						}
					}
				}

				modules.add(naviModule);
			} else if (StringUtils.isNotBlank(naviModule.getString("action"))) {
				modules.add(naviModule);
			} else if (naviModule.getBoolean("isDefault", Boolean.FALSE)) {
				noDefaultInModules = true;
			}
		}

		if (noDefaultInModules && (modules.size() > 0)) {
			LOGGER.debug("Set default to the first module");
			modules.get(0).putValue("isDefault", Boolean.TRUE);
		}

		// Empty lists are stored too, under the working domain key.
		setCacheModules(workingDomainId, userId, modules);

		return modules;
	}

	/**
	 * Looking up the cache also creates and stores an empty per-user map on first access.
	 */
	private static List<DynamicEntity> getCachedModules(String workingDomainId, String userId) throws DataException {
		Map<String, List<DynamicEntity>> moduleMap = getOrCreateCachedModuleMap(userId);
		return moduleMap.get(workingDomainId);
	}

	private static void setCacheModules(String workingDomainId, String userId, List<DynamicEntity> modules)
			throws DataException {
		Map<String, List<DynamicEntity>> moduleMap = getOrCreateCachedModuleMap(userId);
		moduleMap.put(workingDomainId, modules);
		// The map is written back under the user id, so the region holds the updated map.
		GenericCacheManager.getInstance().put("userNaviModules", userId, moduleMap);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, List<DynamicEntity>> getOrCreateCachedModuleMap(String userId) throws DataException {
		Map<String, List<DynamicEntity>> moduleMap = (Map<String, List<DynamicEntity>>) GenericCacheManager
				.getInstance().get("userNaviModules", userId);
		if (moduleMap == null) {
			moduleMap = new HashMap<String, List<DynamicEntity>>();
			GenericCacheManager.getInstance().put("userNaviModules", userId, moduleMap);
		}

		return moduleMap;
	}

	/**
	 * Clear the cached navigation lists of the user for all working domains.
	 * 
	 * @param userId
	 * @throws DataException
	 */
	public static void clearUserCachedNavigationList(String userId) throws DataException {
		// Removes every working domain's list for the user at once.
		GenericCacheManager.getInstance().remove("userNaviModules", userId);
	}

	/**
	 * True for the root domain "/" or an exact match with the current working domain id.
	 */
	private static boolean isUserOrRootDomain(String domainId) {
		if (StringUtils.equals(ROOT_DOMAIN, domainId)
				|| StringUtils.equals(AuthenticationUtil.getUserWorkingDomainId(), domainId)) {
			return true;
		} else {
			return false;
		}
	}
}
