/*
 * Asks for a view definition by name. The name is also passed to the base context in the module
 * position, and no reference info is reported.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;

/**
 * 通过视图名称读取视图定义操作
 */
public class LoadViewDefinitionByName extends BaseActionContext {
	
	/** 视图名称 */
	private final String name;

	/**
	 * 构造操作
	 * @param name 视图名称
	 */
	public LoadViewDefinitionByName(String name) {
        // The view name goes in the same position that other contexts fill with a module ID.
        super("system", name, 1);
        this.name = name;
	}
	
	/**
	 * @return 视图名称
	 */
	public String getName() {
		return name;
	}
	
	@Override
	public ReferenceInfo getReferenceInfo() {
		return null;
	}
	
}
