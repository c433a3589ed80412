/*
 * Maps a resource ID to the access right granted on it.
 */
package com.core.cbx.security.acl;

public interface AclObject {

	public abstract AccessRight getAccessRight(String resourceId);

}
