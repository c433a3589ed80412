/*
 * Carries the user id for a forgotten-password request as a final value set once at construction.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

public class ForgetPassword extends BaseSystemActionContext {

    private final String userId;

    public ForgetPassword(String userId) {
	this.userId = userId;
    }

    public String getUserId() {
	return this.userId;
    }

}
