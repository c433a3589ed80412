/*
 * Deactivates each search result document by wrapping it in its own DeactivateDoc context for the
 * batch run.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.DeactivateDoc;
import com.core.cbx.action.actionContext.SearchDeactivateDoc;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * Deactivate the search result documents.
 */
public class SearchDeactivateDocAction extends
		BatchAction<SearchDeactivateDoc, DeactivateDoc> {

	@Override
	protected DeactivateDoc buildActionContext(DynamicEntity doc) {
		return new DeactivateDoc(doc);
	}

}
