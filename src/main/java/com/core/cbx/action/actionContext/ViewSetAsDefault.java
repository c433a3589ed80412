/*
 * Names a naviModuleId and naviEntryId to set as default, under the fixed base values "system",
 * "system" and 1. Both ids are fixed at construction, and getReferenceInfo returns null.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;

public class ViewSetAsDefault  extends BaseActionContext{

	private final String naviModuleId;
	private final String naviEntryId;
	
	public ViewSetAsDefault(String naviModuleId, String naviEntryId){
		super("system", "system", 1);
		this.naviModuleId = naviModuleId;
		this.naviEntryId = naviEntryId;
	}
	
	public String getNaviModuleId(){
		return this.naviModuleId;
	}
	
	public String getNaviEntryId(){
		return this.naviEntryId;
	}
	
	@Override
	public ReferenceInfo getReferenceInfo() {
		return null;
	}
}
