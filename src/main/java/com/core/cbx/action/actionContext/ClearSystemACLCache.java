package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;

/**
 * Action context for clear system ACL cache.
 */
public class ClearSystemACLCache extends BaseActionContext {

	/**
	 * Constructor
	 *
	 */
	public ClearSystemACLCache(){
		// Runs under the "system" identity with no document.
		super("system", "system", 1);
	}
}
