/*
 * Wraps a document with an optional list of selected profile ids.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.List;

public class GetRelatedDocView extends BaseSystemActionContext {

    private List<String> selectedProfileIds = null;

    public GetRelatedDocView(DynamicEntity doc, List<String> selectedProfileIds) {
        super(doc);
        this.selectedProfileIds = selectedProfileIds;
    }

    public GetRelatedDocView(DynamicEntity doc) {
	// Passes null for the profile ids, so null means that no list was given.
	this(doc, null);
    }

    public List<String> getSelectedProfileIds() {
        return selectedProfileIds;
    }
}
