/*
 * Carries the ID, entity version and module of a document to be loaded as a form action. The
 * version is also used as the base context's version. After the action runs, getDoc reads the
 * loaded entity from the result map under "docEntity".
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * 加载显示实体操作
 */
public class LoadDoc extends BaseActionContext {
    
    /** ID */
    private final String id;
    /** 实体定义的版本 */
    private final int entiyVersion;
    /** 相关模块ID */
    private final String moduleId;
    
    
    /**
     * 构造操作
     * @param id 文档ID
     * @param docVersion 文档版本
     * @param moduleId 模块ID
     */
    public LoadDoc(String id, int docVersion, String moduleId) {
        super("form", moduleId, docVersion);
        this.id = id;
        this.entiyVersion = docVersion;
        this.moduleId = moduleId;
    }
    
    /**
     * 获得文档ID 
     * @return 文档ID
     */
    public String getId() {
        return id;
    }
    /** 
     * 获得实体版本
     * @return 实体版本
     */
    public int getEntiyVersion() {
        return entiyVersion;
    }
    /**
     * 获得模块ID
     * @return 模块ID
     */
    public String getModuleId() {
        return moduleId;
    }
    @Override
    public ReferenceInfo getReferenceInfo() {
        // The version is stored as an int but passed as text; for example, version 3 becomes "3".
        return new ReferenceInfo(id, moduleId, Integer.toString(entiyVersion));
    }
    @Override
    public DynamicEntity getDoc() {
        // Reads the result stored under "docEntity"; the cast fails if a value of another type is
        // stored under that key.
        return (DynamicEntity)getResultValue("docEntity");
    }
    
}
