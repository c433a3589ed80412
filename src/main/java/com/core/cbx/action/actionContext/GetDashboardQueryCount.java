/*
 * Carries a navigation entry id that is null until set, plus the public key constant
 * COUNT_LAST_UPDATE.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

public class GetDashboardQueryCount extends BaseSystemActionContext {

    public static final String COUNT_LAST_UPDATE = "countLastUpdate";

    private String naviEntryId;

    public String getNaviEntryId() {
	return naviEntryId;
    }

    public void setNaviEntryId(String naviEntryId) {
	this.naviEntryId = naviEntryId;
    }
}
