/*
 * Wraps a document as a system action context for loading a cost sheet.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * 加载清单操作
 */
public class LoadCostSheet extends BaseSystemActionContext {
	/**
	 * Stays empty until setCostSheet is called; the constructor does not fill it.
	 */
	private DynamicEntity costSheet;
	
    /**
     * 构造操作
     * @param doc 文档实体
     */
	public LoadCostSheet(DynamicEntity doc) {
		super(doc);
	}

	public DynamicEntity getCostSheet() {
		return costSheet;
	}
	
	public void setCostSheet(DynamicEntity costSheet) {
		this.costSheet = costSheet;
	}
	
}
