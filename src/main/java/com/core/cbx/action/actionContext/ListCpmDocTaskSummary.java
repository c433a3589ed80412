/*
 * Wraps a reference document with a list level that defaults to "entity" when the one-argument
 * constructor is used.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.entity.DynamicEntity;

public class ListCpmDocTaskSummary extends BaseActionContext {

    private String listLevel = "entity";

    public ListCpmDocTaskSummary(DynamicEntity refDoc, String listLevel) {
	super(refDoc);
	// Overwrites the default, even when listLevel is null.
	this.listLevel = listLevel;
    }

    public ListCpmDocTaskSummary(DynamicEntity refDoc) {
	super(refDoc);
    }

    public String getListLevel() {
	return listLevel;
    }
}
