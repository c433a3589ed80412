/*
 * Carries the view definition from which a favorite name is to be generated.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.view.entity.ViewDefinition;

public class GenFavoriteName extends BaseActionContext {

    private final ViewDefinition view;

    public GenFavoriteName(ViewDefinition view) {
	super("system", "system", 1);
	this.view = view;
    }

    public ViewDefinition getView() {
	return view;
    }

    /**
     * Supplies no reference info and always returns null, so readers of reference info must accept
     * null here.
     */
    @Override
    public ReferenceInfo getReferenceInfo() {
        return null;
    }
}
