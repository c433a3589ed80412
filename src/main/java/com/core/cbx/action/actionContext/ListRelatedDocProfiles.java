/*
 * Wraps a document entity as a system action context for listing related documents; the entity
 * goes straight to the base class.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * 获取实体关联的文档
 */
public class ListRelatedDocProfiles extends BaseSystemActionContext{
    
    /**
     * @param doc 文档实体
     */
    public ListRelatedDocProfiles(DynamicEntity doc) {
        super(doc);
    }
    
}
