/*
 * Context for deleting inbox entries by id. It holds the caller's id list as given, with no copy.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;

import java.util.List;

public class DelInbox extends BaseActionContext {

	private final List<String> delInboxIdList;

	/**
	 * Constructor
	 *
	 * @param delInboxIdList
	 */
	public DelInbox(List<String> delInboxIdList) {
		super("system", "system", 1);
		this.delInboxIdList = delInboxIdList;
	}

	/**
	 * Get delInboxIdList
	 * @return
	 */
	public List<String> getDelInboxIdList() {
		return this.delInboxIdList;
	}
}
