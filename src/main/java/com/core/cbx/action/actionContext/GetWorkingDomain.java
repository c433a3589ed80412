/*
 * Carries the domain id for a working-domain lookup, as a final value set once at construction.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

public class GetWorkingDomain extends BaseSystemActionContext {

    private final String domainId;

    public GetWorkingDomain(String domainId) {
	this.domainId = domainId;
    }

    public String getDomainId() {
	return this.domainId;
    }

}
