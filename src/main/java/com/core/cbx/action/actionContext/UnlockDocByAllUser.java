/*
 * Names one document to unlock for all users. Its reference info is built on each call from the
 * document id, "document" and "0".
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;

public class UnlockDocByAllUser extends BaseActionContext {

	private final String docId;

	public UnlockDocByAllUser(String docId) {
		super("system", "system", 1);
		this.docId = docId;
	}

	public String getDocId() {
		return docId;
	}

	@Override
	public ReferenceInfo getReferenceInfo() {
		return new ReferenceInfo(docId, "document", "0");
	}
}
