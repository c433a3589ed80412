/*
 * Carries the base view ID whose personalized view definition is to be read, as a system action
 * context with the fixed module "system" and version 1.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;

/**
 * 读取个性化视图定义的操作
 */
public class LoadPersonalizeViewEntity extends BaseActionContext {
    
    /** 个性化视图对应的的ID */
    private final String baseViewId;
    
    public LoadPersonalizeViewEntity(String baseViewId) {
        super("system", "system", 1);
        this.baseViewId = baseViewId;
    }
    
    /**
     * 获取个性化视图的对应的ID
     * @return 个性化ID
     */
    public String getBaseViewId() {
        return baseViewId;
    }
}
