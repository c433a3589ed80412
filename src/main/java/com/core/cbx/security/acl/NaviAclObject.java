/*
 * Answers navigation visibility from a shown list and a hidden list that it copies on
 * construction. A resource ID must contain "ui" somewhere in it, hidden takes priority over shown,
 * shown maps to UI_READONLY and anything unlisted is hidden.
 */
package com.core.cbx.security.acl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class NaviAclObject
  implements AclObject
{
  private static final String RESOURCE_ID_PREFIX = "ui";
  private final List<String> shownList;
  private final List<String> hiddenList;

  public NaviAclObject(List<String> shownList, List<String> hiddenList)
  {
    this.shownList = new ArrayList<>(shownList);
    this.hiddenList = new ArrayList<>(hiddenList);
  }

  public AccessRight getAccessRight(String resourceId) {
    if (!StringUtils.contains(resourceId, "ui")) {
      return AccessRight.UI_HIDDEN;
    }
    // Checked before the shown list, so an ID in both lists, such as "ui.home", ends up hidden.
    if (this.hiddenList.contains(resourceId)) {
      return AccessRight.UI_HIDDEN;
    }

    if (this.shownList.contains(resourceId)) {
      return AccessRight.UI_READONLY;
    }

    return AccessRight.UI_HIDDEN;
  }
}
