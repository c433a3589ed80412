/*
 * Asks for a view definition by its ID and reports no reference info.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.view.entity.ViewDefinition;

/**
 * 通过视图ID读取视图定义操作
 */
public class LoadViewDefinitionById extends BaseActionContext {
	
	/** 视图ID */
	private final String id;

	/**
	 * 构造操作
	 * @param id 视图ID
	 */
	public LoadViewDefinitionById(String id) {
        super("system", "system", 1);
        this.id = id;
	}
	/**
	 * 获取视图ID
	 * @return 视图ID
	 */
	public String getId() {
		return id;
	}
	
	@Override
	public ReferenceInfo getReferenceInfo() {
		return null;
	}
    
    @Override
    public String getObjectId() {
        // Until a definition is stored in the result map, the object ID is "system". After that it
        // is the loaded view's name, so the value changes once the action has stored its result.
        if(getResultMap().containsKey("viewDefinition"))
            return (((ViewDefinition)getResultValue("viewDefinition")).getName());
        else
            return "system";
    }
	
}
