/*
 * Carries the navigation module ID whose entries are to be loaded; the base context is built by
 * its no-argument constructor.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

/**
 * 加载导航目录操作
 */
public class LoadNaviEntries extends BaseSystemActionContext {
    
    String naviModuleId;

    public LoadNaviEntries(String naviModuleId) {
        this.naviModuleId = naviModuleId;
    }

    public String getNaviModuleId() {return naviModuleId;}
    
}
