/*
 * Context for approving one approval stage, holding the stage id, the assignee group, an optional
 * comment and a mutable map of custom fields. Its getDoc builds an approver entity from these
 * values on demand.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.HashMap;
import java.util.Map;

public class ApproveStage extends BaseActionContext {

	private final String stageId;
	private final long assigneeGroupType;
	private final String assigneeGroupId;
	private String comment;
	private final Map<String, Object> customFields = new HashMap<String, Object>();

	public ApproveStage(String stageId, long assigneeGroupType, String assigneeGroupId) {
		super("system", "system", 1);
		this.stageId = stageId;
		this.assigneeGroupType = assigneeGroupType;
		this.assigneeGroupId = assigneeGroupId;
	}

	/**
	 * Each call creates a new "AprvStageApprover" entity from the current comment and group
	 * values. This means setComment must run before getDoc for the comment to appear, and edits to
	 * one returned entity are lost on the next call. If creation fails, the base document is
	 * returned instead.
	 */
	@Override
	public DynamicEntity getDoc() {
		try {
			DynamicEntity doc = DynamicEntityModel.createDynamicEntity("AprvStageApprover");
			doc.putValue("approvalComment", comment);
			doc.putValue("assigneeGroupId", assigneeGroupId);
			doc.putValue("assigneeGroupType", assigneeGroupType);
			return doc;
		} catch (DataException e) {
			return super.getDoc();
		}
	}

	/**
	 * @return the comment
	 */
	public String getComment() {
		return this.comment;
	}
	/**
	 * @param comment the comment to set
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * @return the stageId
	 */
	public String getStageId() {
		return this.stageId;
	}

	/**
	 * @return the assigneeGroupType
	 */
	public long getAssigneeGroupType() {
		return this.assigneeGroupType;
	}

	/**
	 * @return the assigneeGroupId
	 */
	public String getAssigneeGroupId() {
		return this.assigneeGroupId;
	}

	/**
	 * Returns the live map, so callers add custom fields by putting into it directly.
	 */
	public Map<String, Object> getCustomFields() {
		return this.customFields;
	}

}
