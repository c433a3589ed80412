package com.core.cbx.action;

import com.core.cbx.action.actionContext.FindHclMetaInfo;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.hcl.HclDef;
import com.core.cbx.util.HclUtil;

/**
 * Implement the business logic of {@link FindHclMetaInfo}. It will find the hcl
 * def and hcl ssl according to the hcl name and module, then set the result to
 * action context.
 *
 */
public class FindHclMetaInfoAction extends BaseAction<FindHclMetaInfo> {

    @Override
    protected void process(FindHclMetaInfo actionContext) throws ActionException {
        try {
            HclDef hclDef = HclUtil.findHclDefByName(actionContext.getHclName());
            // The ssl lookup needs the id of the def found by name, so these two calls must run in
            // this order.
            int ssl = HclUtil.getSslByModuleAndHclId(actionContext.getModule(), hclDef.getId());
            actionContext.setHclDef(hclDef);
            actionContext.setSsl(ssl);
        } catch (DataException e) {
            // Only the hcl name goes into the message. The DataException is not attached as the
            // cause.
            throw new ActionException("000101", "Data exception found. (hclName=" + actionContext.getHclName() + ")");
        }
    }
}
