/*
 * Holds the details for rejecting an approval stage, under the fixed base values "system",
 * "system" and 1. The document for a handler is built on demand from the reject reason and
 * comment.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.HashMap;
import java.util.Map;

public class RejectStage extends BaseActionContext {

	private final String stageId;
	private final long assigneeGroupType;
	private final String assigneeGroupId;
	private final String rejectReason;
	
	private String comment;
	
	/**
	 * The map is final but mutable, and getCustomFields returns this same map, so callers add
	 * custom fields to it directly.
	 */
	private final Map<String, Object> customFields = new HashMap<String, Object>();
	
	public RejectStage(String stageId, long assigneeGroupType, String assigneeGroupId, String rejectReason) {
		super("system","system",1);
		this.stageId = stageId;
		this.assigneeGroupType = assigneeGroupType;
		this.assigneeGroupId = assigneeGroupId;
		this.rejectReason = rejectReason;
	}
	
	/**
	 * Builds a new "AprvStageApprover" entity on each call, so a comment set after construction is
	 * still picked up. Edits made to a returned entity are lost on the next call. If creation
	 * throws DataException, it falls back to the base class document.
	 */
	@Override
	public DynamicEntity getDoc(){
		
        try {
        	DynamicEntity doc = DynamicEntityModel.createDynamicEntity("AprvStageApprover");
            doc.putValue("rejectReason", this.rejectReason);
            doc.putValue("approvalComment", this.comment);
            return doc;
        } catch (DataException e) {
            return super.getDoc();
        }
		
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getStageId() {
		return stageId;
	}

	public long getAssigneeGroupType() {
		return assigneeGroupType;
	}

	public String getAssigneeGroupId() {
		return assigneeGroupId;
	}

	public Map<String, Object> getCustomFields() {
		return customFields;
	}

	public String getRejectReason() {
		return rejectReason;
	}
}
