/*
 * Carries the HCL node whose child nodes are requested, fixed at construction; NODES is a public
 * string key constant of this context.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.entity.DynamicEntity;

public class FindHclChildNodes extends BaseActionContext {

    public static final String NODES = "NODES";

    private final DynamicEntity hclNode;

    public FindHclChildNodes(DynamicEntity hclNode) {
	super("system", "system", 1);
	this.hclNode = hclNode;
    }

    public DynamicEntity getHclNode() {
	return hclNode;
    }

}
