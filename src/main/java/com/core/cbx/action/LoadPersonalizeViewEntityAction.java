/*
 * Finds the PersonalizeView whose baseView equals the context's base view id and whose isLatest is
 * true, and returns it under "docEntity". Whatever findUniqueBy returns, including null, goes into
 * the result unchanged, so callers must handle a missing view. Data errors are rethrown as
 * ActionException 015031.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.LoadPersonalizeViewEntity;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

public class LoadPersonalizeViewEntityAction extends BaseAction<LoadPersonalizeViewEntity>{
    @Override
    protected void process(LoadPersonalizeViewEntity actionContext)throws ActionException{
        String baseViewId = actionContext.getBaseViewId();
        try {
            Criterion criterion = new Criterion("PersonalizeView");
            criterion.addRestriction(Restriction.eq("baseView", baseViewId));
            criterion.addRestriction(Restriction.eq("isLatest", true));
            DynamicEntity personalizeView = DynamicEntityModel.findUniqueBy(criterion,
                        false);
            actionContext.setResult("docEntity", personalizeView);
        }catch (DataException e) {
            throw new ActionException("015031", "Failed to load personalizeView entity.", e);
        }
    }

}
