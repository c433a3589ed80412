/*
 * Carries a single token, fixed at construction, for registering an IP.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

public class UserRegisterIp extends BaseSystemActionContext{
	private final String token;
	
	public UserRegisterIp(String token){
		this.token = token;
	}
	
	public String getToken(){
		return token;
	}

}
