/*
 * Carries the module code for a navigation lookup; the package-visible field is set only by the
 * constructor.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

public class FindModuleNavi extends BaseSystemActionContext {
    
    String module ;
    
    public FindModuleNavi(String moudule){
	this.module = moudule;
    }
    
    public String getModule(){
	return this.module;
    }

}
