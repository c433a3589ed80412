/*
 * Asks for a view's combined change and approval history, using the view defaults: start 0, row
 * limit 1001, refresh on and a new empty params map.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.view.entity.ViewDefinition;

/**
 * 获取实体变更历史以及审批相关信息。 
 */
public class ListUnifyHistoryView extends ListDataView{

    /**
     * 构造操作
     * @param viewDefinition 视图定义
     */
    public ListUnifyHistoryView(ViewDefinition viewDefinition) {
        super(viewDefinition);
    }
    
}
