/*
 * Holds a user, an IP to register and a URL, all fixed at construction; no document is passed to
 * the base context.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;
import com.core.cbx.security.user.CntUser;

public class RequestRegisterIp extends BaseSystemActionContext {
	private final String regIp;
	private final CntUser user;
	private final String url;
	
	public RequestRegisterIp(CntUser user,String regIp,String url){
		this.user = user;
		this.regIp = regIp;
		this.url = url;
	}

	public String getRegIp() {
		return regIp;
	}

	public CntUser getUser() {
		return user;
	}

	public String getUrl() {
		return url;
	}

}
