/*
 * Returns the entries of one navigation module from the current user's navigation list, sorted by
 * ascending seq and flagged with isDefault. The default entry id comes from the user's
 * UserNaviDefault record, or from the domain's NaviDefault record when that is blank. If the id
 * matches no entry, the first entry is flagged instead. Data and authorization errors both become
 * ActionException code 010062.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.LoadNaviEntries;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.exception.AuthorizationException;
import com.core.cbx.security.user.CntUser;
import com.core.cbx.util.NaviUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Load user navi entries regard to the navi module entity.
 * 
 */
public class LoadNaviEntriesAction extends BaseAction<LoadNaviEntries> {
	private static final CNTLogger LOGGER = LogFactory.getLogger(LoadNaviEntriesAction.class);
	@Override
	public void process(final LoadNaviEntries actionContext) throws ActionException {

		try {
			CntUser user = AuthenticationUtil.getUser();
			List<DynamicEntity> modules = NaviUtil.getUserNavigationList(user.getId());
			
			List<DynamicEntity> returnList = new ArrayList<DynamicEntity>();
			for (DynamicEntity module : modules) {
				// Every module with the matching id adds its entries; an id that matches no module
				// leaves the list empty.
				if (StringUtils.equals(module.getId(), actionContext.getNaviModuleId())) {
					returnList.addAll(module.getEntityCollection("entries"));
				}
			}
			
			Collections.sort(returnList,new Comparator<DynamicEntity>(){
	@Override
	public int compare(DynamicEntity first, DynamicEntity second) {
		// Compares the Long seq values, giving ascending order.
		return first.getLong("seq").compareTo(second.getLong("seq"));
	}
			});
			
			setDefault(actionContext.getNaviModuleId(), returnList);
			actionContext.setResult("result", returnList);

		} catch (DataException e) {
			throw new ActionException("010062", "Fail to load navigation entries. naviModuleId="
					+ actionContext.getNaviModuleId(), e);
		} catch (AuthorizationException e) {
			throw new ActionException("010062", "Fail to load navigation entries. naviModuleId="
					+ actionContext.getNaviModuleId(), e);
		}

	}
	
	/**
	 * Mutates the entries in place: each entry's isDefault records whether its naviEntryId equals
	 * the default id. Example: entries A (seq 1) and B (seq 2) with default "B" flag only B;
	 * default "X" flags A. With no default id at all, the flags are left untouched.
	 */
	private void setDefault(final String naviModuleId, List<DynamicEntity> returnList) throws DataException {
		
		String defaultEntry = retrieveUserDefaultNaviEntry(naviModuleId);
		
		if (StringUtils.isBlank(defaultEntry)) {
			defaultEntry = retrieveDomainDefaultNaviEntry(naviModuleId);
		}
		if (StringUtils.isNotBlank(defaultEntry)) {
			LOGGER.info("+++++++++++++++++++++++++++++++++++++resetDefault: " + defaultEntry);
			boolean hasDefault = false;
			for (DynamicEntity entry : returnList) {
				if (StringUtils.equals(entry.getString("naviEntryId"), defaultEntry)) {
					entry.putValue("isDefault", Boolean.TRUE);
					hasDefault = true;
				} else {
					entry.putValue("isDefault", Boolean.FALSE);
				}
			}
			// Fallback so a non-empty list has one default whenever a default id was found.
			if (!hasDefault && returnList.size() > 0) {
				returnList.get(0).putValue("isDefault", Boolean.TRUE);
			}
		}
	}

	/**
	 * Finds the single UserNaviDefault row for this module and the current username and returns
	 * its defaultNaviEntryId, or null when none exists.
	 */
	private String retrieveUserDefaultNaviEntry(String naviModuleId) throws DataException {
		LOGGER.info("+++++++++++++++++++++++++++++++++++++retrieveUserDefaultNaviEntry");
		CntUser user = AuthenticationUtil.getUser();
		Criterion criterion = new Criterion("UserNaviDefault");
		criterion.addRestriction(Restriction.and(
				Restriction.eq("naviModuleId", naviModuleId),
				Restriction.eq("username", user.getUsername())
		));
		DynamicEntity userNaviDefault = DynamicEntityModel.findUniqueBy(criterion, false);
		//either use user-level or domain level default value
		if (userNaviDefault != null) {
			LOGGER.info("++++++++++++++++++++++++++++++++++++UserDefaultNaviEntry: " + userNaviDefault);
			return userNaviDefault.getString("defaultNaviEntryId");
		}
		return null;
	}
    /**
     * Domain-level fallback: the NaviDefault row of type NaviEntry whose naviRegion equals the
     * module id, returning its naviId or null.
     */
    private String retrieveDomainDefaultNaviEntry(String naviModuleId) throws DataException {
		LOGGER.info("+++++++++++++++++++++++++++++++++++++retrieveDomainDefaultNaviEntry");
		Criterion criterion = new Criterion("NaviDefault");
    	criterion.addRestriction(Restriction.and(
        		Restriction.eq("naviType", "NaviEntry"),
	       		Restriction.eq("naviRegion", naviModuleId)
	    ));
		DynamicEntity naviDefault = DynamicEntityModel.findUniqueBy(criterion, false);
		LOGGER.info("+++++++++++++++++++++++++++++++++++++naviDefault:\n" + naviDefault);
		if (naviDefault != null) {
			return naviDefault.getString("naviId");
		}
		return null;
    }
}
