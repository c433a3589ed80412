/*
 * Carries the HCL id whose root nodes are requested, fixed at construction, with NODES as a public
 * string key constant.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;

public class FindHclRootNodes extends BaseActionContext {

    public static final String NODES = "NODES";

    private final String hclId;

    public FindHclRootNodes(String hclId) {
	super("system", "system", 1);
	this.hclId = hclId;
    }

    public String getHclId() {
	return hclId;
    }
}
