/*
 * Rejects an approval stage for the current user. It resolves the user's approver record for the
 * stage and assignee group, builds a DecisionInfo with the comment, reject reason and custom
 * fields, and passes it to the ApprovalProcessor chosen for that decision. Every failure leaves as
 * an ActionException.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.RejectStage;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.approval.ApprovalProcessor;
import com.core.cbx.approval.ApprovalUtil;
import com.core.cbx.approval.AssigneeGroup;
import com.core.cbx.approval.DecisionInfo;
import com.core.cbx.approval.exception.NotApprovalStageException;
import com.core.cbx.approval.exception.NotApproverException;
import com.core.cbx.security.AuthenticationUtil;

import org.apache.commons.lang.StringUtils;

public class RejectStageAction extends BaseAction<RejectStage> implements Transactional {

    @Override
    protected void process(RejectStage actionContext) throws ActionException {
        try {
            String stageId = actionContext.getStageId();
            long assigneeGroupType = actionContext.getAssigneeGroupType();
            String assigneeGroupId = actionContext.getAssigneeGroupId();

            String currentUserId = AuthenticationUtil.getUser().getId();

            // The approver id is resolved from the stage, the assignee group type and id, and the
            // current user; a blank id means the user is not an assignee there.
            String approverId = ApprovalUtil.findApproverId(stageId, new AssigneeGroup(assigneeGroupType, assigneeGroupId), currentUserId);

            if (StringUtils.isBlank(approverId)) {
                // Caught by the first catch below and rethrown as an ActionException with the same
                // code 011006.
                throw new NotApproverException("011006", "Fail to reject stage \u00a8C Not the valid assignee.");
            }

            // Keeps the approver record id and the acting user id apart.
            DecisionInfo decisionInfo = new DecisionInfo(approverId, currentUserId);
            decisionInfo.setComment(actionContext.getComment());
            decisionInfo.setRejectReason(actionContext.getRejectReason());
            decisionInfo.getCustomFields().putAll(actionContext.getCustomFields());

            // The processor is picked from the decision itself, so it must already carry every
            // field set above.
            ApprovalProcessor approvalProcessor = ApprovalProcessor.retrieveApprovalProcessor(decisionInfo);

            approvalProcessor.rejectStage(decisionInfo);

        } catch (NotApproverException ex) {
            throw new ActionException("011006", "Fail to reject stage \u00a8C Not the valid assignee.", ex);
        } catch (NotApprovalStageException ex) {
            throw new ActionException("011007", "Fail to reject stage \u00a8C Invalid approval stage.", ex);
        } catch (Exception ex) {
            throw new ActionException("011008", "Fail to reject stage.", ex);
        }
    }
}
