package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

/**
 * 加载导航目录操作
 */
public class LoadNaviModules extends BaseSystemActionContext {
    
    /**
     * Boxed Boolean, so it is null until the setter runs. Unboxing it before then throws.
     */
    private Boolean isLoadChildren;

    /**
     * @param isLoadChildren the isLoadChildren to set
     */
    public void setIsLoadChildren(Boolean isLoadChildren) {
        this.isLoadChildren = isLoadChildren;
    }

    /**
     * @return the isLoadChildren
     */
    public Boolean getIsLoadChildren() {
        return isLoadChildren;
    }
    
}
