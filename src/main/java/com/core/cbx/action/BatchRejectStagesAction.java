/*
 * Rejects several approval stages for the current user after the same consistency checks as batch
 * approval, plus a check that a multi-stage batch shares one reason code (code "4"). Each stage is
 * rejected in its own transaction. Unlike approval, any rejection failure leaves the loop at once:
 * stages already rejected stay committed, and the error surfaces as an ActionException whose code
 * depends on the cause.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.BatchRejectStages;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.approval.ApprovalProcessor;
import com.core.cbx.approval.ApprovalUtil;
import com.core.cbx.approval.AssigneeGroup;
import com.core.cbx.approval.DecisionInfo;
import com.core.cbx.approval.exception.ApprovalException;
import com.core.cbx.approval.exception.NotApprovalStageException;
import com.core.cbx.approval.exception.NotApproverException;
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

public class BatchRejectStagesAction extends BaseAction<BatchRejectStages> {
    @Override
    protected void process(BatchRejectStages actionContext) throws ActionException {
        try {
            List<String> stageIds = actionContext.getStageIds();

            String currentUserId = AuthenticationUtil.getUser().getId();
            Map<String, List<AssigneeGroup>> assigneeGroupsMap = ApprovalUtil.getAssigneeGroupsMap(stageIds, currentUserId);
            if (MapUtils.isEmpty(assigneeGroupsMap)) {
                actionContext.setResult("RETURN_CODE", "1");
                return;
            }

            List<List<AssigneeGroup>> groupList = new ArrayList<List<AssigneeGroup>>(assigneeGroupsMap.values());
            // A multi-stage batch needs exactly one group per stage. An empty group list gives
            // "1", several groups give "3", and the first offending stage decides which.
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
                // Element 0 of the returned array is read as a Boolean that says whether all
                // stages share a reason code. This check runs before the approval-type check, so a
                // batch that differs in both reports "4".
                Object [] resonCodeArry = ApprovalUtil.getStagesSameReasonCode(stageIds);
                boolean isSameCode = (Boolean)resonCodeArry[0];
                if(!isSameCode){
                    actionContext.setResult("RETURN_CODE", "4");
                    return;
                }
                boolean isSameType = ApprovalUtil.isStagesSameApprovalType(stageIds);
                if (!isSameType) {
                    actionContext.setResult("RETURN_CODE", "2");
                    return;
                }
            } else {
                // A single stage skips the reason-code and type checks; only an empty group list
                // fails it.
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
                // Stages with no resolvable group or approver are skipped and collected, so the
                // rest are still rejected.
                AssigneeGroup assigneeGroup = this.getAssigneeGroup(actionContext, assigneeGroups);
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
                    // Besides the comment and custom fields, the decision carries the context's
                    // reject reason.
                    decisionInfo.setRejectReason(actionContext.getRejectReason());
                    decisionInfo.getCustomFields().putAll(actionContext.getCustomFields());
                    // This call is not caught here, so the first failing rejection stops the loop
                    // and reaches the typed catches below.
                    rejectInTransaction(decisionInfo);

                }
            }
        } catch (NotApproverException e) {
            throw new ActionException("011006",
                    "Fail to reject stage \u00a8C Not the valid assignee.", e);
        } catch (NotApprovalStageException e) {
            throw new ActionException("011007",
                    "Fail to reject stage \u00a8C Invalid approval stage.", e);
        } catch (Exception e) {
            throw new ActionException("011008", "Fail to reject stage.", e);
        }
    }

    /**
     * Follows the same rule as batch approval. A single group is used as it is, several groups
     * need the context's group id, and no groups (or several with no id) yield null, which marks
     * the stage as a problem.
     */
    private AssigneeGroup getAssigneeGroup(BatchRejectStages actionContext,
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
     * Rolls back on any error and rethrows it unchanged. Java's precise rethrow keeps the original
     * exception type, so NotApproverException and similar exceptions still reach the typed catches
     * in process.
     */
    private void rejectInTransaction(DecisionInfo decisionInfo) throws DataException, ApprovalException {
        UserTransaction utx = TransactionManager.getUserTransaction();
        try {
            TransactionManager.begin(utx);
            ApprovalProcessor approvalProcessor = ApprovalProcessor.retrieveApprovalProcessor(decisionInfo);
            approvalProcessor.rejectStage(decisionInfo);
            TransactionManager.commit(utx);
        } catch (Exception e) {
            TransactionManager.rollback(utx);
            throw e;
        }
    }
}
