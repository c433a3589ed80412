/*
 * Cancels each search result document by wrapping it in its own CancelDoc context for the batch
 * run.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.CancelDoc;
import com.core.cbx.action.actionContext.SearchCancelDoc;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * Cancel the search result documents.
 */
public class SearchCancelDocAction extends
		BatchAction<SearchCancelDoc,CancelDoc> {

	@Override
	protected CancelDoc buildActionContext(DynamicEntity doc) {
		return new CancelDoc(doc);
	}

}
