/*
 * Builds an entity-field ACL for the current user by collecting the resource ID of every entity
 * rule on the access object whose right is ENTITY_FIELD_DENY. A user with no rule object or no
 * entity rules gets an empty list, which allows every "entity"-prefixed field.
 */
package com.core.cbx.security.acl;

import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.exception.AuthorizationException;
import com.core.cbx.security.user.CntUser;

import java.util.ArrayList;
import java.util.List;

public class FieldDenyAuthorizer
{
  public EntityAclObject authorize(String accessObjId)
    throws AuthorizationException
  {
    CntUser user = AuthenticationUtil.getUser();
    List<String> denyList = new ArrayList<>();
    try {
      AccessObjRule accessObjRule = user.getAccesObjRule(accessObjId);
      Rule[] rules = null == accessObjRule ? null : accessObjRule.entityRules;
      if (null != rules) {
        for (int i = 0; i < rules.length; i++) {
          Rule rule = rules[i];
          if (AccessRight.ENTITY_FIELD_DENY.equals(rule.getAccessRight())) {
            denyList.add(rule.getResourceId());
          }
        }
      }
    }
    catch (DataException e)
    {
      throw new AuthorizationException("000004", "Exception occur when do entity authorization !", e);
    }

    return new EntityAclObject(denyList);
  }
}
