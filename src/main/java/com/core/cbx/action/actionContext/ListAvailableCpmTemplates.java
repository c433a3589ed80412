/*
 * Wraps a reference document with an optional list level and an optional search string.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.entity.DynamicEntity;

public class ListAvailableCpmTemplates extends BaseActionContext {

    private String listLevel;
    private String searchStr;

    public ListAvailableCpmTemplates(DynamicEntity refDoc, String listLevel, String searchStr) {
	// Delegates to the two-argument constructor first, then sets the search string.
	this(refDoc, listLevel);
	this.searchStr = searchStr;
    }

    public ListAvailableCpmTemplates(DynamicEntity refDoc, String listLevel) {
	super(refDoc);
	this.listLevel = listLevel;
    }

    /**
     * Leaves both listLevel and searchStr null.
     */
    public ListAvailableCpmTemplates(DynamicEntity refDoc) {
	super(refDoc);
    }

    public String getListLevel() {
	return listLevel;
    }

    public String getSearchStr() {
	return searchStr;
    }
}
