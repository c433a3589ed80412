/*
 * Requests CPM task information in one of two forms: a single CPM document id with its reference
 * document id, or an array of CPM document ids.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

public class RetrieveCpmTaskInfo extends BaseSystemActionContext {
	private final String cpmDocId;
	private final String refDocId;
	private final String[] cpmDocIds;
	
	/**
	 * Leaves cpmDocIds null, while the array constructor leaves both single ids null, so the form
	 * used shows in which fields are set.
	 */
	public RetrieveCpmTaskInfo(String cpmDocId, String refDocId){
		this.cpmDocId = cpmDocId;
		this.refDocId = refDocId;
		this.cpmDocIds = null;
	}
	
	public RetrieveCpmTaskInfo(String[] cpmDocIds){
		this.cpmDocIds = cpmDocIds;
		this.cpmDocId = null;
		this.refDocId = null;
	}

	public String getCpmDocId() {
		return cpmDocId;
	}

	public String getRefDocId() {
		return refDocId;
	}

	public String[] getCpmDocIds() {
		return cpmDocIds;
	}
}
