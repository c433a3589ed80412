/*
 * Carries a login id and a domain id for a basket document lookup, both final and set once at
 * construction.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

public class GetBasketDoc extends BaseSystemActionContext {

    private final String loginId;
    private final String domainId;

    public GetBasketDoc(String loginId, String domainId) {
	this.loginId = loginId;
	this.domainId = domainId;
    }

    public String getLoginId() {
	return loginId;
    }

    public String getDomainId() {
	return domainId;
    }
}
