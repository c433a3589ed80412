package com.core.cbx.action;

import com.core.cbx.action.actionContext.FindHclRootNodes;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.util.HclUtil;

/**
 * Implement the business logic of {@link FindHclRootNodes}. It will get the
 * root nodes of the hcl instance and set it to the action context.
 * 
 */
public class FindHclRootNodesAction extends BaseAction<FindHclRootNodes> {

    @Override
    protected void process(FindHclRootNodes actionContext) throws ActionException {
        // The root nodes of this hcl id are stored under NODES, the same key the child and lineage
        // lookups use.
        actionContext.setResult("NODES", HclUtil.findRootNodes(actionContext.getHclId()));
    }

}
