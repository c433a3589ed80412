/*
 * Lists the assignee groups of an approval profile's stages for which the current user resolves to
 * an approver. It runs a named approval profile query and builds an assignee group from each row's
 * type and id. A row is kept when the approver lookup for its stage and the user returns non-null.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ListAvailableStageAssigneeGroup;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.approval.ApprovalUtil;
import com.core.cbx.approval.AssigneeGroup;
import com.core.cbx.approval.exception.ApprovalException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListAvailableStageAssigneeGroupAction extends
    BaseAction<ListAvailableStageAssigneeGroup> {

  /**
   * This namespace prefix, joined with the query id, forms the full statement name passed to the
   * query.
   */
  private static final String MAPPER_APPROVAL_PROFILE =
      "com.core.cbx.system.data.mapper.AprvProfileMapper.";

  private static final String MAPPER_QUERY_ID = "listAvailableStageAssigneeGroup";

  private static final String PARAM_APPROVAL_ID = "approvalId";

  private static final String FIELD_STAGE_ID = "stageId";

  private static final String FIELD_ASSIGNEE_GROUP_TYPE = "assigneeGroupType";

  private static final String FIELD_ASSIGNEE_GROUP_ID = "assigneeGroupId";

  protected CNTLogger logger = LogFactory.getLogger(this.getClass());


  @Override
  protected void process(ListAvailableStageAssigneeGroup actionContext) throws ActionException {

    List<DynamicEntity> returnResultSet = new ArrayList<DynamicEntity>();
    try {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put(PARAM_APPROVAL_ID, actionContext.getAprvProfileId());
      List<DynamicEntity> stageGroups =
          DynamicEntityModel.findByQuery(MAPPER_APPROVAL_PROFILE + MAPPER_QUERY_ID, params);

      String userId = AuthenticationUtil.getUser().getId();
      for (DynamicEntity entity : stageGroups) {
        // The casts expect the query to return a String stage id, a Long group type and a String
        // group id. Any other type raises a ClassCastException, which no handler here catches.
        String stageId = (String) entity.get(FIELD_STAGE_ID);
        Long assigneeGroupType = (Long) entity.get(FIELD_ASSIGNEE_GROUP_TYPE);
        String assigneeGroupId = (String) entity.get(FIELD_ASSIGNEE_GROUP_ID);
        AssigneeGroup assigneeGroup = new AssigneeGroup(assigneeGroupType, assigneeGroupId);

        if (ApprovalUtil.findApproverId(stageId, assigneeGroup, userId) != null) {
          returnResultSet.add(entity);
        }
      }
    } catch (DataException e) {
      logger.error("error", "Error in finding approval available stage assignee groups", e);
    } catch (ApprovalException e) {
      logger.error("error", "Error in finding approval available stage assignee groups", e);
    }
    // This line runs after success and after a logged failure alike, so the caller always gets a
    // list. It holds the rows kept before any failure, possibly none.
    actionContext.setResult("RESULT_SET", returnResultSet);
  }

}
