/*
 * Context for rejecting several stages in one batch. Alongside the stage ids, assignee group,
 * comment and custom fields, it fixes a reject reason at construction. It uses the same
 * RETURN_CODE key and result codes as the batch approval context.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchRejectStages extends BaseActionContext {

	public static final String RETURN_CODE = "RETURN_CODE";

	public static final String RESULT_SUCCESS = "0";
	public static final String RESULT_NEED_ASSIGNEE_GROUP = "1";
	public static final String RESULT_DIFFERENT_CUST_FIELDS = "2";
	public static final String RESULT_MANY_ASSIGNEE_GROUP = "3";
	public static final String RESULT_DIFFERENT_REJECT_CODELIST = "4";
	public static final String RESULT_SOME_NOT_APPROVED = "5";

	public static final String STAGE_IDS = "STAGE_IDS";

	private final List<String> stageIds;
	private long assigneeGroupType;
	private String assigneeGroupId;
	/**
	 * The reject reason is final and given only through the constructor, so every stage in the
	 * batch shares one reason.
	 */
	private final String rejectReason;
	private String comment;
	private final Map<String, Object> customFields = new HashMap<String, Object>();

	/**
	 * Only the list reference is stored. A caller that keeps the list and changes it later changes
	 * what getStageIds copies.
	 */
	public BatchRejectStages(List<String> stageIds, String rejectReason) {
		super("system", "system", 1);
		this.stageIds = stageIds;
		this.rejectReason = rejectReason;
	}

	/**
	 * A copy is returned on each call; a null list from the constructor makes the copy throw.
	 */
	public List<String> getStageIds() {
		return new ArrayList<String>(this.stageIds);
	}

	/**
	 * @return the rejectReason
	 */
	public String getRejectReason() {
		return this.rejectReason;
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
	 *
	 * @param assigneeGroupType
	 * @param assigneeGroupId
	 */
	public void setAssigneeGroup(long assigneeGroupType, String assigneeGroupId) {
		this.assigneeGroupType = assigneeGroupType;
		this.assigneeGroupId = assigneeGroupId;
	}

	public Map<String, Object> getCustomFields() {
		return this.customFields;
	}
}
