/*
 * Maps each module name to a pair of navi module id and navi entry id, read from ModuleNaviMap
 * entities. The map is built on the first getNaviInfo call and again on the next call after
 * reload.
 */
package com.core.cbx.util;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Module navi operation.
 * <p/>
 * This is a singleton design.
 * 
 * 
 */
public class ModuleNaviUtil {

	private volatile Map<String, String[]> moduleNaviMap;

	private volatile boolean initialized = false;

	private ModuleNaviUtil() {
	}

	static class SingletonHolder {
		static ModuleNaviUtil instance = new ModuleNaviUtil();
	}

	public static ModuleNaviUtil getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Returns null for a module with no matching row; otherwise returns an array of navi module
	 * id, then navi entry id.
	 */
	public String[] getNaviInfo(String module) throws DataException {
		if (!initialized)
			init();
		return moduleNaviMap.get(module);
	}

	public void reload() {
		initialized = false;
	}

	private void init() throws DataException {
		Map<String, String[]> naviMap = new HashMap<String, String[]>();
		Criterion criterion = new Criterion("ModuleNaviMap");
		List<DynamicEntity> moduleNavis = DynamicEntityModel.findEntities(criterion, true);

		for (DynamicEntity moduleNavi : moduleNavis) {
			String module = moduleNavi.getString("module");
			String naviModuleId = moduleNavi.getString("naviModuleId");
			String naviEntryId = moduleNavi.getString("naviEntryId");

			// If two rows share a module, the later row overwrites the earlier.
			naviMap.put(module, new String[] { naviModuleId, naviEntryId });
		}

		// The map is assigned before the flag, so a caller that sees initialized true also sees
		// the new map.
		moduleNaviMap = naviMap;
		initialized = true;
	}

}
