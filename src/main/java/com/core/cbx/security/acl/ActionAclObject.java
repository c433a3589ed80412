/*
 * Answers action access from a fixed list of granted action IDs. IDs in the list are allowed, and
 * every other ID is denied, as is every ID when the list is null.
 */
package com.core.cbx.security.acl;

import java.util.List;

public class ActionAclObject implements AclObject {
	
	private final List<String> grantedActions;
	
	public ActionAclObject(List<String> grantedActions) {
		this.grantedActions = grantedActions;
	}

	@Override
	public AccessRight getAccessRight(String resourceId) {
		if (null == grantedActions) {
			return AccessRight.ACTION_DENY;
		}
		return grantedActions.contains(resourceId) ? AccessRight.ACTION_ALLOW : AccessRight.ACTION_DENY;
	}
}
