/*
 * Describes a user logout action; its reference names the user of the current session.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.security.session.CntSessionInfo;
import com.core.cbx.security.session.SessionUtil;

/** 
 * 用户登出操作定义
 */
public class Logout extends BaseActionContext {
    
    public Logout() {
        super("system", "system", 1);
    }
    
    @Override
    public ReferenceInfo getReferenceInfo() {
        // Falls back to "N/A" when there is no session info, so a reference is always built.
        String oId = "N/A";
        CntSessionInfo csi = SessionUtil.getCurrentUserSessionInfo();
        if (csi != null)
            oId =  csi.getUser();
        return new ReferenceInfo(oId, "user", "0");
    }
    

}
