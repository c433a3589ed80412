/*
 * Fetches navigation info from ModuleNaviUtil for the module named in the context and returns it
 * under "result".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.FindModuleNavi;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.util.ModuleNaviUtil;

/**
 * Implement the business logic of {@link FindModuleNavi}. Find the module
 * navigation information.
 */
public class FindModuleNaviAction extends BaseAction<FindModuleNavi> {

    @Override
    public void process(FindModuleNavi actionContext) throws ActionException {
        try {
            String module = actionContext.getModule();
            actionContext.setResult("result", ModuleNaviUtil.getInstance().getNaviInfo(module));
        } catch (DataException e) {
            // Lookup failures become error 010063, with the original exception attached.
            throw new ActionException("010063", e);
        }
    }

}
