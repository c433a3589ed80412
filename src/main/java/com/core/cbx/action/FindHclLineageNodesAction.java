package com.core.cbx.action;

import com.core.cbx.action.actionContext.FindHclLineageNodes;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.util.HclUtil;

/**
 * Implement the business logic of {@link FindHclLineageNodes}. It will get the
 * lineage nodes of the given HCL node.
 *
 */
public class FindHclLineageNodesAction extends BaseAction<FindHclLineageNodes> {

    @Override
    protected void process(FindHclLineageNodes actionContext) throws ActionException {
        // The lineage node list is stored under NODES, the same key the root and child lookups
        // use.
        actionContext.setResult("NODES", HclUtil.findLineageNodes(actionContext.getHclNode()));
    }
}
