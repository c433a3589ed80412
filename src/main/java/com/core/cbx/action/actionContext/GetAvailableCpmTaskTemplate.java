/*
 * Carries a list of CPM document strings for a task-template lookup; the list reference is stored
 * and returned as given and can be replaced through the setter.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

import java.util.List;

public class GetAvailableCpmTaskTemplate extends BaseSystemActionContext {

    private List<String> cpmDocs;

    public GetAvailableCpmTaskTemplate(List<String> cpmDocs) {
	this.cpmDocs = cpmDocs;
    }

    public List<String> getCpmDocs() {
	return cpmDocs;
    }

    public void setCpmDocs(List<String> cpmDocs) {
	this.cpmDocs = cpmDocs;
    }

}
