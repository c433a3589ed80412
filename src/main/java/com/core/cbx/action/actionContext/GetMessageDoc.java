/*
 * Carries the user id for a message document lookup, fixed at construction.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

public class GetMessageDoc extends BaseSystemActionContext {

    private final String userId;

    public GetMessageDoc(String userId) {
	this.userId = userId;
    }

    public String getUserId() {
	return userId;
    }
}
