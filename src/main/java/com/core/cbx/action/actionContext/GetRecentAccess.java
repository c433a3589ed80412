/*
 * Requests recent access with fixed system constructor values and reports no reference info by
 * returning null.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;

public class GetRecentAccess extends BaseActionContext {

    public GetRecentAccess() {
	super("system", "system", 1);
    }

    @Override
    public ReferenceInfo getReferenceInfo() {
	return null;
    }
}
