/*
 * Carries the aprvProfileId whose stage assignee groups are listed, fixed at construction;
 * RESULT_SET is a public string key constant.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;

public class ListAvailableStageAssigneeGroup extends BaseActionContext {

    public static final String RESULT_SET = "RESULT_SET";

    private final String aprvProfileId;

    public ListAvailableStageAssigneeGroup(String aprvProfileId) {
        super("system", "system", 1);
        this.aprvProfileId = aprvProfileId;
    }

    public String getAprvProfileId() {
        return this.aprvProfileId;
    }
}
