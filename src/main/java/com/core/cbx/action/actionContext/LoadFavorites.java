package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;

/**
 * 加载收藏夹操作
 */
public class LoadFavorites extends BaseActionContext {
    
    /** 收藏类型 */
    private final String type;
    
    /** 收藏顶级模块ID */
    private String naviModuleId;
    
    /**
     * 构造操作
     * @param type 收藏类型
     */
    public LoadFavorites(String type) {
        super("system", "system", 1);
        this.type = type;
    }
    
    /** 
     * 收藏类型
     * @return 收藏类型
     */
    public String getType() {
        return type;
    }

    /**
     * @return 收藏顶级模块ID
     */
    public String getNaviModuleId() {
        // Null until setNaviModuleId is called; the constructor does not set it.
        return naviModuleId;
    }

    /**
     * @param naviModuleId the naviModuleId to set
     */
    public void setNaviModuleId(String naviModuleId) {
        this.naviModuleId = naviModuleId;
    }
    
    /**
     * Favorites loads carry no reference info.
     */
    @Override
    public ReferenceInfo getReferenceInfo() {
        return null;
    }
}
