package com.core.cbx.action;

import com.core.cbx.action.actionContext.SaveAndConfirm;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.ConfirmDocWorkerAction;
import com.core.cbx.action.workerAction.DocReadMarkWorkerAction;
import com.core.cbx.action.workerAction.SaveDocWorkerAction;
import com.core.cbx.action.workerAction.UnlockDocWorkerAction;
import com.core.cbx.approval.ApprovalProcessor;
import com.core.cbx.approval.ApprovalUtil;
import com.core.cbx.approval.exception.ApprovalException;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Saves the document and either confirms it or submits it for approval,
 * depending on the matched approval templates.
 */
public class SaveAndConfirmAction extends BaseAction<SaveAndConfirm> implements Transactional, CheckDocLockByOthers {

    @Override
    protected void process(SaveAndConfirm actionContext) throws ActionException {
        DynamicEntity doc = actionContext.getDoc();

        // formId is saved here and put back before saving, so it survives the confirm worker and
        // the status changes.
        String formId = doc.getString("formId");
        boolean needRequestforApproval = false;
        String templateId = "";

        List<DynamicEntity> matchedTemplates = ApprovalUtil.findMatchedTemplates(actionContext.getDoc());
        // With no matching template the doc is confirmed and no approval is requested.
        if (CollectionUtils.isEmpty(matchedTemplates)) {
            //there is no matched approval template.
            //do confirm
            ConfirmDocWorkerAction confirmDocWorkerAction = new ConfirmDocWorkerAction(doc);
            confirmDocWorkerAction.execute();
        } else if (matchedTemplates.size() == 1) {
            //there is only one matched approval template
            //do request submit for approval
            templateId = matchedTemplates.get(0).getId();
            // Pending status is set before saving, so the stored doc shows it is waiting for
            // approval.
            doc.putValue("editingStatus", "pending");
            needRequestforApproval = true;
        } else {
            //there are mutiple matched approval template
            //do request submit for approval based on the approval template seleted by the user.
            templateId = actionContext.getApprovalTemplateId();
            // With several matching templates the user must pick one; return code 1 sends the doc
            // back unsaved and still locked.
            if (StringUtils.isBlank(actionContext.getApprovalTemplateId())) {
                //select the approval template
                actionContext.setResult("returnCode", "1");
                actionContext.setResult("docEntity", doc);
                return;
            } else {
                doc.putValue("editingStatus", "pending");
                needRequestforApproval = true;
            }
        }

        //save doc
        doc.put("formId", formId);

        SaveDocWorkerAction saveDocWorkerAction = new SaveDocWorkerAction(doc, actionContext.isAsyncArchiveDocVersion(), actionContext.isAsyncBuildVersionHistory());
        saveDocWorkerAction.execute();

        //update DocReadMark
        DocReadMarkWorkerAction docReadMarkWorkerAction = new DocReadMarkWorkerAction(doc);
        docReadMarkWorkerAction.execute();

        //request for approval
        if (needRequestforApproval && StringUtils.isNotBlank(templateId)) {
            try {
                // Approval is requested only after the doc has been saved with pending status.
                ApprovalProcessor.requestForApproval(doc, templateId);
            } catch (ApprovalException e) {
                throw new ActionException("011001", "error when request for approval", e);
            }
        }
        //unlock the doc
        UnlockDocWorkerAction unlockWorkerAction = new UnlockDocWorkerAction(doc);
        unlockWorkerAction.execute();
        // The lock field is removed from the returned doc so the caller does not still see it as
        // locked.
        doc.remove("lockingStatus");

        actionContext.setResult("docEntity", doc);
        actionContext.setResult("returnCode", "0");
    }

    @Override
    protected void postAuthorize(SaveAndConfirm actionContext) throws ActionException {
        // do nothing for this post authentication
    }
}
