/*
 * Holds one serializable access rule that links an access object and resource to a condition ID
 * and the right it grants. Only the condition ID is fixed after construction, while the other
 * fields have setters. isMatched loads the condition through ConditionService each time it is
 * called and evaluates it against a user and an entity.
 */
package com.core.cbx.security.acl;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.condition.Condition;
import com.core.cbx.security.condition.ConditionService;
import com.core.cbx.security.user.CntUser;

import java.io.Serializable;

public class Rule
  implements Serializable
{
  /**
   * Rule-kind codes 1 to 4 for action, UI, entity and data rules.
   */
  public static final int TYPE_ACTION = 1;
  public static final int TYPE_UI = 2;
  public static final int TYPE_ENTITY = 3;
  public static final int TYPE_DATA = 4;
  private static final long serialVersionUID = 1L;
  /**
   * The logger is static, so it is not serialized and is still available after deserialization.
   */
  private static final CNTLogger logger = LogFactory.getLogger(Rule.class);
  private String accessObjectId;
  private String resourceId;
  private final String conditionId;
  private AccessRight accessRight;

  public Rule(String accessObjectId, String resourceId, String conditionId, AccessRight accessRight)
  {
    this.accessObjectId = accessObjectId;
    this.resourceId = resourceId;
    this.conditionId = conditionId;
    this.accessRight = accessRight;
  }

  public String getResourceId() {
    return this.resourceId;
  }

  public void setResourceId(String resourceId) {
    this.resourceId = resourceId;
  }

  public AccessRight getAccessRight() {
    return this.accessRight;
  }

  public void setAccessRight(AccessRight accessRight) {
    this.accessRight = accessRight;
  }

  public String getConditionId() {
    return this.conditionId;
  }

  public String getAccessObjectId() {
    return this.accessObjectId;
  }

  public void setAccessObjectId(String accessObjectId) {
    this.accessObjectId = accessObjectId;
  }

  /**
   * Loads the condition by ID on every call and reports whether it holds for this user and entity.
   */
  public boolean isMatched(CntUser user, DynamicEntity entity)
  {
    Condition condition = null;
    try {
      condition = ConditionService.getInstance().loadConditionById(this.conditionId);
      boolean result = condition.isMatched(user, entity);
      this.logger.debug("Expression :" + condition.getExpression() + ", Matched: " + result);
      return result;
    } catch (DataException e) {
      this.logger.warn("060001", "Fail to load condition with ID " + this.conditionId, e);
      return false;
    }
  }
}
