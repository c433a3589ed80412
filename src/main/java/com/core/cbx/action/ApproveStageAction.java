/*
 * Records the current user's approval of a stage. It resolves the approver ID the user acts under
 * for that stage and assignee group, then builds a DecisionInfo carrying the comment and custom
 * fields. The decision is passed to the ApprovalProcessor that retrieveApprovalProcessor selects
 * for it. Every failure comes out as an ActionException: 011003 for a user who is not a valid
 * assignee, 011004 for an invalid stage, and 011005 for anything else.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ApproveStage;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.approval.ApprovalProcessor;
import com.core.cbx.approval.ApprovalUtil;
import com.core.cbx.approval.AssigneeGroup;
import com.core.cbx.approval.DecisionInfo;
import com.core.cbx.approval.exception.NotApprovalStageException;
import com.core.cbx.approval.exception.NotApproverException;
import com.core.cbx.security.AuthenticationUtil;

import org.apache.commons.lang.StringUtils;

public class ApproveStageAction extends BaseAction<ApproveStage> implements Transactional {

    @Override
    protected void process(ApproveStage actionContext) throws ActionException {
        try {
            String stageId = actionContext.getStageId();
            long assigneeGroupType = actionContext.getAssigneeGroupType();
            String assigneeGroupId = actionContext.getAssigneeGroupId();
            String currentUserId = AuthenticationUtil.getUser().getId();

            String approverId = ApprovalUtil.findApproverId(stageId, new AssigneeGroup(assigneeGroupType, assigneeGroupId),
                    currentUserId);
            // A null or empty approver ID means the user is not an assignee. The exception thrown
            // here is caught below and rewrapped as an ActionException with the same code.
            if (StringUtils.isBlank(approverId)) {
                throw new NotApproverException("011003", "Fail to approve stage ¨C Not the valid assignee.");
            }

            // The resolved approver ID and the acting user's ID are stored separately, because
            // findApproverId can return an ID other than the user's own.
            DecisionInfo decisionInfo = new DecisionInfo(approverId, currentUserId);
            decisionInfo.setComment(actionContext.getComment());
            decisionInfo.getCustomFields().putAll(actionContext.getCustomFields());

            ApprovalProcessor approvalProcessor = ApprovalProcessor.retrieveApprovalProcessor(decisionInfo);
            approvalProcessor.approveStage(decisionInfo);
        }
        catch (NotApproverException e) {
            throw new ActionException("011003", "Fail to approve stage ¨C Not the valid assignee.", e);
        }
        catch (NotApprovalStageException e) {
            throw new ActionException("011004", "Fail to approve stage ¨C Invalid approval stage.", e);
        }
        catch (Exception e) {
            throw new ActionException("011005", "Fail to approve stage.", e);
        }
    }

}
