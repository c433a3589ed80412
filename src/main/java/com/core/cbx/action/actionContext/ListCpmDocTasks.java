/*
 * Wraps a reference document with a list level that defaults to "entity" when the one-argument
 * constructor is used.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;
import com.core.cbx.data.entity.DynamicEntity;

public class ListCpmDocTasks extends BaseSystemActionContext {

    private String listLevel = "entity";

    public ListCpmDocTasks(DynamicEntity refDoc, String listLevel) {
	super(refDoc);
	this.listLevel = listLevel;
    }

    /**
     * This constructor is package-private, so only code in this package can rely on the "entity"
     * default.
     */
    ListCpmDocTasks(DynamicEntity refDoc) {
	super(refDoc);
    }

    public String getListLevel() {
	return listLevel;
    }
}
