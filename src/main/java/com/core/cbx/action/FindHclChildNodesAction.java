package com.core.cbx.action;

import com.core.cbx.action.actionContext.FindHclChildNodes;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.util.HclUtil;

/**
 * Implement the business logic of {@link FindHclChildNodes}. It will get the
 * child nodes of the given HCL node.
 *
 */
public class FindHclChildNodesAction extends BaseAction<FindHclChildNodes> {

    @Override
    protected void process(FindHclChildNodes actionContext) throws ActionException {
        // The child node list is stored under NODES, the same key the root and lineage lookups
        // use.
        actionContext.setResult("NODES", HclUtil.findChildNodes(actionContext.getHclNode()));
    }
}
