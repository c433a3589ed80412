/*
 * Asks RelatedDocManager for the related-document profiles of the context's document and stores
 * that list under "result", adding no error wrapping of its own.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ListRelatedDocProfiles;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.relateddoc.RelatedDocManager;

import java.util.List;

public class ListRelatedDocProfilesAction extends BaseAction<ListRelatedDocProfiles> {

	@Override
	protected void process(ListRelatedDocProfiles actionContext)
			throws ActionException {
		List<DynamicEntity> result=RelatedDocManager.listRelatedDocProfiles(actionContext.getDoc());
		actionContext.setResult("result", result);		
	}
}
