/*
 * Carries the view id whose default search is requested, fixed once at construction.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

public class GetDefaultSearch extends BaseSystemActionContext {

    private final String viewId;

    public GetDefaultSearch(String viewId) {
	this.viewId = viewId;
    }

    public String getViewId() {
	return viewId;
    }

}
