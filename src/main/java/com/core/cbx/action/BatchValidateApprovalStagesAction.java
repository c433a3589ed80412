/*
 * Checks whether a batch of approval stages could be approved or rejected together by the current
 * user, without changing any stage. It applies the same checks and RETURN_CODE values as the batch
 * approve and reject actions and ends with "0" when every check passes. For a multi-stage
 * rejection it also reports the shared reason code under REJECT_CODE_USED.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.BatchValidateApprovalStages;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.approval.ApprovalUtil;
import com.core.cbx.approval.AssigneeGroup;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ObjectUtils;
import org.springframework.util.CollectionUtils;

public class BatchValidateApprovalStagesAction extends
        BaseAction<BatchValidateApprovalStages> implements Transactional {
    @Override
    protected void process(BatchValidateApprovalStages actionContext) throws ActionException {
        try {
            List<String> stageIds = actionContext.getStageIds();

            String currentUserId = AuthenticationUtil.getUser().getId();
            Map<String, List<AssigneeGroup>> assigneeGroupsMap = ApprovalUtil.getAssigneeGroupsMap(stageIds, currentUserId);
            if (MapUtils.isEmpty(assigneeGroupsMap)) {
                actionContext.setResult("RETURN_CODE", "1");
                return;
            }

            List<List<AssigneeGroup>> groupList = new ArrayList<List<AssigneeGroup>>(assigneeGroupsMap.values());
            if (groupList.size() > 1) {
                for (List<AssigneeGroup> groups : groupList) {
                    if (CollectionUtils.isEmpty(groups)) {
                        actionContext.setResult("RETURN_CODE", "1");
                        return;
                    } else if (groups.size() > 1) {
                        actionContext.setResult("RETURN_CODE", "3");
                        return;
                    }
                }
                // The reason-code check runs only for reject decisions on multi-stage batches.
                // Element 0 of the array is the same-code flag and element 1 is the code itself,
                // which is stored only after the flag passes.
                if(BatchValidateApprovalStages.DECISION_REJECT == actionContext.getDecisionType()){

                    Object [] resonCodeArry = ApprovalUtil.getStagesSameReasonCode(stageIds);
                    boolean isSameCode = (Boolean)resonCodeArry[0];
                    if(!isSameCode){
                        actionContext.setResult("RETURN_CODE", "4");
                        return;
                    }
                    
                    // ObjectUtils.toString turns a null code into an empty string.
                    String rejectCode = ObjectUtils.toString(resonCodeArry[1]);
                    actionContext.setResult("REJECT_CODE_USED", rejectCode);
                }
                boolean isSameType = ApprovalUtil.isStagesSameApprovalType(stageIds);
                if (!isSameType) {
                    actionContext.setResult("RETURN_CODE", "2");
                    return;
                }
            } else {
                // A single stage only needs at least one group; neither the reason code nor the
                // approval type is compared.
                List<AssigneeGroup> groups = groupList.get(0);
                if (CollectionUtils.isEmpty(groups)) {
                    actionContext.setResult("RETURN_CODE", "1");
                    return;
                }
            }
            actionContext.setResult("RETURN_CODE", "0");
        } catch (Exception e) {
            throw new ActionException("011009",
                    "Fail to validate batch approval stages", e);
        }
    }
}
