/*
 * Answers field-level access for an entity from a list of denied resource IDs. A null list allows
 * everything; otherwise only IDs starting with "entity" can be allowed, and those in the list are
 * denied. The list is held as passed in, not copied.
 */
package com.core.cbx.security.acl;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class EntityAclObject
  implements AclObject
{
  private static final String RESOURCE_ID_PREFIX = "entity";
  private final List<String> denyList;

  public EntityAclObject(List<String> denyList)
  {
    this.denyList = denyList;
  }

  public AccessRight getAccessRight(String resourceId) {
    if (null == this.denyList) {
      return AccessRight.ENTITY_FIELD_ALLOW;
    }
    // For example "ui.save" is denied here whatever the list holds.
    if (!StringUtils.startsWith(resourceId, "entity")) {
      return AccessRight.ENTITY_FIELD_DENY;
    }
    return this.denyList.contains(resourceId) ? AccessRight.ENTITY_FIELD_DENY : AccessRight.ENTITY_FIELD_ALLOW;
  }
 
public List<String> getDenyList(){
	  return this.denyList;
}
}
