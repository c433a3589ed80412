/*
 * Activates each search result document by wrapping it in its own ActivateDoc context for the
 * batch run.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ActivateDoc;
import com.core.cbx.action.actionContext.SearchActivateDoc;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * Activate the search result documents.
 */
public class SearchActivateDocAction extends
		BatchAction<SearchActivateDoc,ActivateDoc> {

	@Override
	protected ActivateDoc buildActionContext(DynamicEntity doc) {
		return new ActivateDoc(doc);
	}
}
