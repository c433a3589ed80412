/*
 * Context for checking whether a set of stages can be approved or rejected together. It holds the
 * stage ids and a decision type, 1 for approve or 2 for reject.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;

import java.util.List;

public class BatchValidateApprovalStages extends BaseActionContext {

	public static final String RETURN_CODE = "RETURN_CODE";

	public static final String RESULT_SUCCESS = "0";
	public static final String RESULT_NEED_ASSIGNEE_GROUP = "1";
	public static final String RESULT_DIFFERENT_CUST_FIELDS = "2";
	public static final String RESULT_MANY_ASSIGNEE_GROUP = "3";
	public static final String RESULT_DIFFEENT_REJECT_CODELIST = "4";

	public static final int DECISION_APPROVE = 1;
	public static final int DECISION_REJECT = 2;

	public static final String REJECT_CODE_USED = "REJECT_CODE_USED";

	private final List<String> stageIds;
	/**
	 * Not checked in the constructor, so values other than DECISION_APPROVE or DECISION_REJECT are
	 * stored as given.
	 */
	private final int decisionType;

	public BatchValidateApprovalStages(List<String> stageIds, int decisionType) {
		super("system", "system", 1);

		this.stageIds = stageIds;
		this.decisionType = decisionType;
	}

	/**
	 * @return the stageIds
	 */
	public List<String> getStageIds() {
		return this.stageIds;
	}

	/**
	 * @return the decisionType
	 */
	public int getDecisionType() {
		return this.decisionType;
	}

}
