package com.core.cbx.action.actionContext;

import com.core.cbx.action.BatchActionContext;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Batch status update for the documents handed to the base context. Documents that fail are
 * collected in failCpmDocs.
 */
public class BatchUpdateCpmStatus extends BatchActionContext {

	private List<String> cpmTaskTempIds;
	private List<DynamicEntity> assignees;
	private DateTime actualStart;
	private String status;
	private DateTime actualEnd;
	private String reasonId;
	private String reasonDescription;
	private DateTime planEnd;
	private final List<DynamicEntity> failCpmDocs = new ArrayList<DynamicEntity>();

	/**
	 * actualEnd, reasonId, reasonDescription and planEnd are not taken here and stay null unless
	 * set later.
	 */
	public BatchUpdateCpmStatus(String viewId, List<DynamicEntity> cpmDocs, List<String> cpmTaskTempIds, List<DynamicEntity> assignees, DateTime actualStart, String status) {
		super(viewId, cpmDocs);
		this.cpmTaskTempIds = cpmTaskTempIds;
		this.assignees = assignees;
		this.actualStart = actualStart;
		this.status = status;
	}

	/**
	 * @return the cpmTaskTempIds
	 */
	public List<String> getCpmTaskTempIds() {
		// These list getters return the stored lists, not copies, so changes through them affect
		// this context.
		return this.cpmTaskTempIds;
	}

	/**
	 * @param cpmTaskTempIds
	 *            the cpmTaskTempIds to set
	 */
	public void setCpmTaskTempIds(List<String> cpmTaskTempIds) {
		this.cpmTaskTempIds = cpmTaskTempIds;
	}

	/**
	 * @return the assignees
	 */
	public List<DynamicEntity> getAssignees() {
		return this.assignees;
	}

	/**
	 * @param assignees
	 *            the assignees to set
	 */
	public void setAssignees(List<DynamicEntity> assignees) {
		this.assignees = assignees;
	}

	/**
	 * @return the actualStart
	 */
	public DateTime getActualStart() {
		return this.actualStart;
	}

	/**
	 * @param actualStart
	 *            the actualStart to set
	 */
	public void setActualStart(DateTime actualStart) {
		this.actualStart = actualStart;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return this.status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the actualEnd
	 */
	public DateTime getActualEnd() {
		return this.actualEnd;
	}

	/**
	 * @param actualEnd
	 *            the actualEnd to set
	 */
	public void setActualEnd(DateTime actualEnd) {
		this.actualEnd = actualEnd;
	}

	/**
	 * @return the reasonId
	 */
	public String getReasonId() {
		return this.reasonId;
	}

	/**
	 * @param reasonId
	 *            the reasonId to set
	 */
	public void setReasonId(String reasonId) {
		this.reasonId = reasonId;
	}

	/**
	 * @return the reasonDescription
	 */
	public String getReasonDescription() {
		return this.reasonDescription;
	}

	/**
	 * @param reasonDescription
	 *            the reasonDescription to set
	 */
	public void setReasonDescription(String reasonDescription) {
		this.reasonDescription = reasonDescription;
	}

	/**
	 * @return the planEnd
	 */
	public DateTime getPlanEnd() {
		return this.planEnd;
	}

	/**
	 * @param planEnd
	 *            the planEnd to set
	 */
	public void setPlanEnd(DateTime planEnd) {
		this.planEnd = planEnd;
	}

	/**
	 * Add failCpmDoc to cpmDoc list
	 * @param cpmDoc
	 */
	public void addFailCpmDoc(DynamicEntity cpmDoc) {
		this.failCpmDocs.add(cpmDoc);
	}

	/**
	 * Get FailCpmDocs
	 * @return
	 */
	public List<DynamicEntity> getFailCpmDocs() {
		// Returns the live list, so callers see later additions.
		return this.failCpmDocs;
	}

}
