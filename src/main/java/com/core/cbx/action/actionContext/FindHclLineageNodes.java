/*
 * Carries the HCL node whose lineage nodes are requested, fixed at construction; NODES is a public
 * string key constant of this context.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.entity.DynamicEntity;

public class FindHclLineageNodes extends BaseActionContext {

    public static final String NODES = "NODES";

    private final DynamicEntity hclNode;

    public FindHclLineageNodes(DynamicEntity hclNode) {
	super("system", "system", 1);
	this.hclNode = hclNode;
    }

    public DynamicEntity getHclNode() {
	return hclNode;
    }
}
