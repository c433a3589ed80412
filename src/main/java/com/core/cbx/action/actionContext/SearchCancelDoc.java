/*
 * Batch context for cancelling documents selected in a view; it passes the view id and selection
 * through unchanged.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BatchActionContext;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.List;

public class SearchCancelDoc extends BatchActionContext{
	
	public SearchCancelDoc(String viewId, List<DynamicEntity> selectedList){
		super(viewId, selectedList);
	}
}
