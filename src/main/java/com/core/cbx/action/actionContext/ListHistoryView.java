package com.core.cbx.action.actionContext;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.view.entity.ViewDefinition;

import java.util.Map;

/**
 * 获取历史视图目录树操作信息 
 */
public class ListHistoryView extends ListDataView {
    
    /**
     * Null when the view-definition-only constructor is used.
     */
    private final DynamicEntity mainEntity;

    /**
     * False unless setImportantOnly is called.
     */
    private boolean importantOnly;


    /**
     * 构造操作
     * @param viewDefinition 视图定义
     */
    public ListHistoryView(ViewDefinition viewDefinition) {
        // Inherits every ListDataView default: start 0, row limit 1001, refresh true and the
        // shared default params map.
        super(viewDefinition);

        this.mainEntity = null;
    }

    /**
     * 构造操作
     * @param viewDefinition 视图定义
     * @param mainEntity 经办实体
     */
    public ListHistoryView(ViewDefinition viewDefinition, DynamicEntity mainEntity) {
        super(viewDefinition);

        this.mainEntity = mainEntity;
    }

    /**
     * 构造操作
     * @param viewDefinition 视图定义
     * @param mainEntity 经办实体
     * @param rowLimit 读取行数
     */
    public ListHistoryView(ViewDefinition viewDefinition, DynamicEntity mainEntity, int rowLimit) {
        // Only the row limit differs from the defaults. Start index, refresh and params keep their
        // default values.
        super(viewDefinition, rowLimit);

        this.mainEntity = mainEntity;
    }
    
    /**
     * 构造操作
     * @param viewDefinition 视图定义
     * @param mainEntity 经办实体
     * @param refresh 是否刷新
     */
    public ListHistoryView(ViewDefinition viewDefinition, DynamicEntity mainEntity, boolean refresh) {
        // Only refresh differs from the defaults.
        super(viewDefinition, refresh);
        this.mainEntity = mainEntity;
    }

    /**
     * 构造操作
     * @param viewDefinition 视图定义
     * @param mainEntity 经办实体
     * @param startIndex 开始行数
     * @param rowLimit 读取行数
     * @param refresh 是否刷新
     * @param params 查询参数
     */
    public ListHistoryView(ViewDefinition viewDefinition, DynamicEntity mainEntity, int startIndex, int rowLimit, boolean refresh, Map<String, Object> params) {
        super(viewDefinition, startIndex, rowLimit, refresh, params);

        this.mainEntity = mainEntity;
    }

    /**
     * 是否仅显示重要的日志,默认不为true。
     * @return true仅显示重要的史历视图日志。
     */
    public boolean isImportantOnly() {
        return importantOnly;
    }

    /**
     * 设置史历视图是否仅显示重要的数据。
     * @param importantOnly
     */
    public void setImportantOnly(boolean importantOnly) {
        this.importantOnly = importantOnly;
    }

    /**
     * 获得经办实体。
     * @return 经办实体。
     */
    public DynamicEntity getMainEntity() {
        return mainEntity;
    }
    
}
