/*
 * Carries the inputs for a system action that lists entities, either by entity name (optionally
 * with a version) or by a query ID with parameters. Each constructor passes the fixed values
 * "system", "system" and 1 to the base context and fills only its own group of fields. The other
 * fields stay null until a setter fills them.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.ActionRestriction;
import com.core.cbx.action.BaseActionContext;

import java.util.Map;

/**
 * 获取指定实体名称的全部实体数据 
 */
public class ListEntities extends BaseActionContext {
    
    /** 实体名称 */
    private String entityName;
    /** 实体版本 */
    private Integer entityVersion;
    
    /**
     * Filled only by the query constructor or by setQueryId. It is null when the object is built
     * by entity name.
     */
    private String queryId;
    private Map<String, Object> queryParams;
    
    private ActionRestriction restriction;
    
    /**
     * 构造操作
     * @param name 实体名称
     * @param version 实体版本
     */
    public ListEntities(String name, int version) {
        super("system", "system", 1);
        this.entityName = name;
        // The int is boxed here. The name-only constructor leaves this field null, so callers of
        // getEntityVersion must handle null.
        this.entityVersion = version;
    }
    
    /**
     * Leaves entityName and entityVersion null, so a reader can tell the query form from the name
     * form by which fields are set.
     */
    public ListEntities(String queryId, Map<String,Object> params) {
        super("system", "system", 1);
        this.queryId = queryId;
        this.queryParams = params;
    }
    
    /**
     * 构造操作
     * @param name 实体名称
     */
    public ListEntities(String name) {
        super("system", "system", 1);
        this.entityName = name;
    }
    /**
     * 获得实体名称
     * @return 实体名称
     */
    public String getEntityName() {
        return entityName;
    }
    /**
     * 获得实体版本
     * @return 实体版本
     */
    public Integer getEntityVersion() {
        return entityVersion;
    }

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public void setQueryParams(Map<String, Object> params) {
        this.queryParams = params;
    }

    public Map<String, Object> getQueryParams() {
        return queryParams;
    }

    public void setRestriction(ActionRestriction restriction) {
        this.restriction = restriction;
    }

    public ActionRestriction getRestriction() {
        return restriction;
    }

}
