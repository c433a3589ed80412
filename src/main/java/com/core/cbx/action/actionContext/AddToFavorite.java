/*
 * Carries the data for adding a favorite: its type, the navigation module, a label and the
 * referenced id. It runs under the fixed "system" base arguments.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;

/**
 * Add favorite action context
 *
 */
public class AddToFavorite extends BaseActionContext {

	public static String RESULT_SUCCESS = "SUCCESS";
	public static String RESULT_EXISTING = "EXISTING";

	// FAVO type
	private String type;

	// Reference
	private String naviModuleId;
	/**
	 * refModuleId, docVersion and remarks are not set by the constructor and stay null until their
	 * setters are called.
	 */
	private String label;
	private String refId;
	private String refModuleId;
	private String docVersion;
	private String remarks;

	/**
	 * Constructor
	 *
	 * @param type
	 * @param naviModuleId
	 * @param label
	 * @param refId
	 */
	public AddToFavorite(String type, String naviModuleId, String label, String refId) {
		// The base is built from the fixed "system" values rather than from a document, so the
		// context carries no document of its own.
		super("system", "system", 1);
		this.type = type;
		this.naviModuleId = naviModuleId;
		this.label = label;
		this.refId = refId;
	}

	/**
	 * Get type
	 * @return
	 */
	public String getType() {
		return this.type;
	}

	public String getLabel() {
		return label;
	}

	public String getRefId() {
		return refId;
	}

	public String getRefModuleId() {
		return refModuleId;
	}

	/**
	 * @return the naviModuleId
	 */
	public String getNaviModuleId() {
		return naviModuleId;
	}

	public String getDocVersion() {
		return docVersion;
	}

	public void setDocVersion(String docVersion) {
		this.docVersion = docVersion;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @param naviModuleId the naviModuleId to set
	 */
	public void setNaviModuleId(String naviModuleId) {
		this.naviModuleId = naviModuleId;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public void setRefModuleId(String refModuleId) {
		this.refModuleId = refModuleId;
	}


	/**
	 * Always returns null, so no reference info is reported for this action even though refId and
	 * refModuleId are held.
	 */
	@Override
	public ReferenceInfo getReferenceInfo() {
		return null;
	}

}
