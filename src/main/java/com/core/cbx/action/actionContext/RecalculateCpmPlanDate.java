/*
 * Holds a document and its related entities for recalculating CPM planned dates; the document goes
 * to the base context under the "system" module and version 1.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.List;

/**
 * 重新计算CPM计划日期操作定义
 */
public class RecalculateCpmPlanDate extends BaseActionContext {
    
    private final List<DynamicEntity> refEntities;

    /**
     * 构造操作定义
     * @param doc 文档实体
     * @param refEntities 相关实体列表
     */
    public RecalculateCpmPlanDate(DynamicEntity doc, List<DynamicEntity> refEntities) {
        super("system", "system", 1, doc);
        // The list is stored as passed; this constructor does not check it for null or empty.
        this.refEntities = refEntities;
    }

    /** 获得相关联的实体列表 */
    public List<DynamicEntity> getRefEntities() {
        return refEntities;
    }
    
}
