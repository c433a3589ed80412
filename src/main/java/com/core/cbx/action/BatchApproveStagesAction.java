/*
 * Approves several approval stages for the current user, first checking that the batch is
 * consistent and then approving each stage in its own transaction. The assignee groups for each
 * stage come from ApprovalUtil. RETURN_CODE reports the outcome: "1" means no usable groups, "3"
 * means a multi-stage batch where some stage has several groups, "2" means stages of different
 * approval types, "0" means every stage was approved, and "5" means some stages failed, listed
 * under STAGE_IDS. Failures after the consistency checks are handled per stage, so approvals
 * already made stay committed.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.BatchApproveStages;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.approval.ApprovalProcessor;
import com.core.cbx.approval.ApprovalUtil;
import com.core.cbx.approval.AssigneeGroup;
import com.core.cbx.approval.DecisionInfo;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.transaction.TransactionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.transaction.UserTransaction;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

public class BatchApproveStagesAction extends BaseAction<BatchApproveStages> {
    @Override
    protected void process(BatchApproveStages actionContext) throws ActionException {
        try {
            List<String> stageIds = actionContext.getStageIds();

            String currentUserId = AuthenticationUtil.getUser().getId();
            Map<String, List<AssigneeGroup>> assigneeGroupsMap = ApprovalUtil.getAssigneeGroupsMap(stageIds, currentUserId);
            if (MapUtils.isEmpty(assigneeGroupsMap)) {
                actionContext.setResult("RETURN_CODE", "1");
                return;
            }

            List<List<AssigneeGroup>> groupList = new ArrayList<List<AssigneeGroup>>(assigneeGroupsMap.values());
            // With several stages, each stage must resolve to exactly one group. With a single
            // stage, several groups are allowed and getAssigneeGroup picks one from the context.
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
                // The approval type is checked only after every group count has passed, so a batch
                // that fails both checks reports "3", not "2".
                boolean isSameType = ApprovalUtil.isStagesSameApprovalType(stageIds);
                if (!isSameType) {
                    actionContext.setResult("RETURN_CODE", "2");
                    return;
                }
            } else {
                List<AssigneeGroup> groups = groupList.get(0);
                if (CollectionUtils.isEmpty(groups)) {
                    actionContext.setResult("RETURN_CODE", "1");
                    return;
                }
            }

            List<String> problemStageIds = new ArrayList<String>();
            for (Map.Entry<String, List<AssigneeGroup>> entry : assigneeGroupsMap.entrySet()) {
                String stageId = entry.getKey();
                List<AssigneeGroup> assigneeGroups = entry.getValue();
                // Stages without a resolvable group or approver are collected instead of aborting
                // the run, so the remaining stages are still approved.
                AssigneeGroup assigneeGroup = getAssigneeGroup(actionContext, assigneeGroups);
                if (assigneeGroup == null) {
                    problemStageIds.add(stageId);
                    continue;
                } else {
                    String approverId = ApprovalUtil.findApproverId(stageId, assigneeGroup, currentUserId);
                    if (StringUtils.isBlank(approverId)) {
                        problemStageIds.add(stageId);
                        continue;
                    }
                    DecisionInfo decisionInfo = new DecisionInfo(approverId, currentUserId);
                    decisionInfo.setComment(actionContext.getComment());
                    decisionInfo.getCustomFields().putAll(actionContext.getCustomFields());
                    // Each stage commits separately. A failure here marks only this stage, and the
                    // loop continues.
                    try {
                        approveInTransaction(decisionInfo);
                    } catch (Exception e) {
                        problemStageIds.add(stageId);
                    }
                }
            }
            if (CollectionUtils.isEmpty(problemStageIds)) {
                actionContext.setResult("RETURN_CODE", "0");
            } else {
                actionContext.setResult("RETURN_CODE", "5");
                actionContext.setResult("STAGE_IDS", problemStageIds);
            }
        } catch (Exception e) {
            // Errors outside the per-stage step, such as loading the groups or the current user,
            // end the whole batch as an ActionException.
            throw new ActionException("011010",
                    "Fail to batch approve stages.", e);
        }
    }

    /**
     * Returns the single group when there is exactly one. When there are several and the context
     * gives a group id, it returns that group; otherwise it returns null. In a multi-stage batch
     * the earlier checks leave exactly one group per stage, so the context's group is used only in
     * single-stage batches.
     */
    private AssigneeGroup getAssigneeGroup(BatchApproveStages actionContext,
                                                              List<AssigneeGroup> assigneeGroups) {
        if (assigneeGroups == null || assigneeGroups.size() == 0) {
            return null;
        } else if (assigneeGroups.size() > 1) {
            if (!StringUtils.isBlank(actionContext.getAssigneeGroupId())) {
                return new AssigneeGroup(actionContext.getAssigneeGroupType(), actionContext
                        .getAssigneeGroupId());
            } else {
                return null;
            }
        } else {
            return assigneeGroups.get(0);
        }
    }

    /**
     * Begins a transaction, approves and commits. On any error it rolls back and rethrows the
     * error wrapped in a RuntimeException, which process catches per stage.
     */
    private void approveInTransaction(DecisionInfo decisionInfo) throws DataException {
        UserTransaction utx = TransactionManager.getUserTransaction();
        try {
            TransactionManager.begin(utx);
            ApprovalProcessor approvalProcessor = ApprovalProcessor.retrieveApprovalProcessor(decisionInfo);
            approvalProcessor.approveStage(decisionInfo);
            TransactionManager.commit(utx);
        } catch (Exception e) {
            TransactionManager.rollback(utx);
            throw new RuntimeException(e);
        }
    }
}
