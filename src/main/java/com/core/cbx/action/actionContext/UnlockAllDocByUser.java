/*
 * Carries a user id and an optional session id for unlocking that user's documents, under the
 * fixed base values "system", "system" and 1.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;

public class UnlockAllDocByUser extends BaseActionContext {

	private final String userId;
	private final String sessionId;

	public UnlockAllDocByUser(String userId, String sessionId) {
		super("system", "system", 1);
		this.userId = userId;
		this.sessionId = sessionId;
	}

	/**
	 * Passes null as the session id.
	 */
	public UnlockAllDocByUser(String userId) {
		this(userId, null);
	}

	public String getUserId() {
		return userId;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Builds a new reference on each call from fixed values, not from the user id or session id.
	 */
	@Override
	public ReferenceInfo getReferenceInfo() {
		return new ReferenceInfo("UnlockAllDocByUser", "system", "0");
	}
}
