package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.view.entity.ViewDefinition;

import java.util.HashMap;
import java.util.Map;

/**
 * 获得数据视图目录树操作
 */
public class ListDataView extends BaseActionContext {
    
    /**
     * Defaults for the shorter constructors. Each one overrides at most one of them and delegates
     * to the full constructor.
     */
    private static final int DEFAULT_START_INDEX = 0;
    private static final int DEFAULT_ROW_LIMIT = 1001;
    private static final boolean DEFAULT_REFRESH = true;
    /**
     * Marks a view built without explicit params. Each such view gets its own new map in place of
     * this instance, so entries put through getParams stay with that view.
     */
    private static final Map<String, Object> DEFAULT_PARAMS = new HashMap<String, Object>();
    
    /** 视图的定义 */
    private final ViewDefinition viewDefinition;
    private final boolean refresh;
    private final int rowLimit;
    private final int startIndex;
    private final Map<String, Object> params;
    
    /**
     * This is not a constructor argument. It stays false unless setShowUnreadOnly is called after
     * construction.
     */
    private boolean showUnreadOnly = false;

    /**
     * 构造操作
     * @param viewDefinition 视图定义
     */
    public ListDataView(ViewDefinition viewDefinition) {
        this(viewDefinition, DEFAULT_START_INDEX, DEFAULT_ROW_LIMIT, DEFAULT_REFRESH, DEFAULT_PARAMS);
    }

    /**
     * 构造操作
     * @param viewDefinition 视图定义
     * @param rowLimit 读取行数
     */
    public ListDataView(ViewDefinition viewDefinition, int rowLimit) {
        this(viewDefinition, DEFAULT_START_INDEX, rowLimit, DEFAULT_REFRESH, DEFAULT_PARAMS);
    }
    
    /**
     * 构造操作
     * @param viewDefinition 视图定义
     * @param refresh 是否刷新
     */
    public ListDataView(ViewDefinition viewDefinition, boolean refresh) {
        this(viewDefinition, DEFAULT_START_INDEX, DEFAULT_ROW_LIMIT, refresh, DEFAULT_PARAMS);
    }

    
    /**
     * 构造操作
     * @param viewDefinition 视图定义
     * @param params 查询参数
     */
    public ListDataView(ViewDefinition viewDefinition, Map<String, Object> params) {
        this(viewDefinition, DEFAULT_START_INDEX, DEFAULT_ROW_LIMIT, DEFAULT_REFRESH, params);
    }

    /**
     * 构造操作
     * @param viewDefinition 视图定义
     * @param startIndex 开始行数
     * @param rowLimit 读取行数
     * @param refresh 是否刷新
     * @param params 查询参数
     */
    public ListDataView(ViewDefinition viewDefinition, int startIndex, int rowLimit, boolean refresh, Map<String, Object> params) {
        // viewDefinition must not be null, because its module ID is read here before any field is
        // set. The base version passed is always 1.
        super("view", viewDefinition.getModuleId(), 1);
        this.viewDefinition = viewDefinition;
        this.startIndex = startIndex;
        this.rowLimit = rowLimit;
        this.refresh = refresh;
        this.params = params == DEFAULT_PARAMS ? new HashMap<String, Object>() : params;
    }
    
    /**
     * 获得视图定义
     * @return 视图定义
     */
    public ViewDefinition getViewDefinition() {
        return viewDefinition;
    }
    /**
     * 是否刷新
     * @return 是否刷新
     */
    public boolean isRefresh() {
        return refresh;
    }
    /**
     * 开始行数
     * @return 开始行数
     */
    public int getStartIndex() {
        return startIndex;
    }
    /**
     * 获得查询参数
     * @return 查询参数
     */
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * View listings carry no reference info.
     */
    @Override
    public ReferenceInfo getReferenceInfo() {
        return null;
    }
    
    /**
     * 获得读取行数 
     * @return 读取行数
     */
    public int getRowLimit() {
        return rowLimit;
    }

    /**
     * 是否只显示未读的消息
     * @return 仅显示未读消息为true
     */
    public boolean isShowUnreadOnly() {
        return showUnreadOnly;
    }

    /**
     * 设置是否只显示未读的消息
     * @param showUnreadOnly 仅显示未读消息为true
     */
    public void setShowUnreadOnly(boolean showUnreadOnly) {
        this.showUnreadOnly = showUnreadOnly;
    }
    
    
}
