/*
 * Holds the inputs for loading one field's code list options: a main entity, the current entity
 * and a restriction that can narrow the options when choices cascade. All four values are fixed
 * when the object is built, under the "system" module and version 1.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Restriction;

/**
 * 读取代码表数据，支持关联数据限制，用于对代码表选项进行级联的时候
 * 
 */
public class LoadCodeList extends BaseActionContext {
    
    
    /** 域名称 */
    private final String fieldId;
    /** 主实体 */
    private final DynamicEntity mainEntity;
    /** 当前实体 */
    private final DynamicEntity currentEntity;
    
    /** 限制条件 */
    private final Restriction restriction;

    
    /**
     * 构造操作
     * @param fieldId 属性名称
     * @param mainEntity 主实体 (主要用于套界情况)
     * @param currentEntity 当前的实体
     * @param restriction 限制条件
     */
	public LoadCodeList(String fieldId, DynamicEntity mainEntity, DynamicEntity currentEntity, Restriction restriction) {
        // Every action of this kind uses the same module and version, whatever field is asked for.
        super("system", "system", 1);
        this.fieldId = fieldId;
        this.mainEntity = mainEntity;
        this.currentEntity = currentEntity;
        this.restriction = restriction;
	}

    public String getFieldId() {
        return fieldId;
    }


    public DynamicEntity getMainEntity() {
        return mainEntity;
    }

    public DynamicEntity getCurrentEntity() {
        return currentEntity;
    }

    /**
     * This action builds no reference info, so callers get null.
     */
    @Override
    public ReferenceInfo getReferenceInfo() {
        return null;
    }

    public Restriction getRestriction() {
        return restriction;
    }
    
}
