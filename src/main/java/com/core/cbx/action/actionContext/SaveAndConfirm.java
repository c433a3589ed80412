/*
 * Context for saving and confirming a document, with an optional approval template id and two
 * flags for asynchronous version archiving and history building. The string constants are a result
 * key name and the codes "0" and "1" for a handler to report back.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.entity.DynamicEntity;

public class SaveAndConfirm extends BaseActionContext {

    public static final String DOC_ENTITY = "docEntity";
    public static final String RETURN_CODE = "returnCode";
    public static final String RESULT_SUCCESS = "0";
    public static final String RESULT_REQ_APRV_TEMPL_ID = "1";  // approval template ID needed
    
	/**
	 * Both flags default to true, so archiving the version and building version history stay
	 * asynchronous unless a caller sets them false.
	 */
	private boolean asyncArchiveDocVersion = true;
	private boolean asyncBuildVersionHistory = true;
    
    private String approvalTemplateId; // we can specify approval Template Id to approve the document

    public SaveAndConfirm(DynamicEntity doc) {
        super(doc);
    }

    /**
     * Kept only as a deprecated alias that returns getDoc().
     */
    @Deprecated
    public DynamicEntity getEntity() {
        return getDoc();
    }

    public String getApprovalTemplateId() {
        return approvalTemplateId;
    }

    public void setApprovalTemplateId(String approvalTemplateId) {
        this.approvalTemplateId = approvalTemplateId;
    }

	public boolean isAsyncArchiveDocVersion() {
		return asyncArchiveDocVersion;
	}

	public void setAsyncArchiveDocVersion(boolean asyncArchiveDocVersion) {
		this.asyncArchiveDocVersion = asyncArchiveDocVersion;
	}

	public boolean isAsyncBuildVersionHistory() {
		return asyncBuildVersionHistory;
	}

	public void setAsyncBuildVersionHistory(boolean asyncBuildVersionHistory) {
		this.asyncBuildVersionHistory = asyncBuildVersionHistory;
	}

}
