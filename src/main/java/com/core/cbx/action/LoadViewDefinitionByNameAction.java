/*
 * Resolves a view definition by name. It tries the preferred personalised view from
 * PersonalizeViewUtil first and falls back to ViewModel's definition only when that returns null.
 * The result goes under "viewDefinition"; if both lookups return null, it throws ActionException
 * 010015. Both authorization hooks are overridden empty, so no pre- or post-authorization check
 * runs.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.LoadViewDefinitionByName;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.util.PersonalizeViewUtil;
import com.core.cbx.view.ViewModel;
import com.core.cbx.view.entity.ViewDefinition;

public class LoadViewDefinitionByNameAction extends BaseAction<LoadViewDefinitionByName>{
    @Override
    protected void preAuthorize(LoadViewDefinitionByName actionContext) throws ActionException {
    }

    @Override
    public void process(LoadViewDefinitionByName actionContext)throws ActionException{
        try {
            String viewName = actionContext.getName();
            ViewDefinition viewDef = PersonalizeViewUtil.findPreferredViewDefinition(viewName);
            if(viewDef == null) {
                viewDef = ViewModel.getViewDefinitionByName(viewName);
            }
            if(viewDef == null){
                throw new ActionException("010015",
                        "Failed to load ViewDefinition of name: " + actionContext.getName());
            }
            
            actionContext.setResult("viewDefinition", viewDef);
        } catch (DataException e) {
            // A DataException is logged under its own id before being wrapped as ActionException
            // 015032.
            logger.error(e.getId(), "Exception occured while find preferred view definition", e);
            throw new ActionException("015032", "Failed while get view definition by name.", e);
        }
    }

    @Override
    protected void postAuthorize(LoadViewDefinitionByName actionContext) throws ActionException {
        
    }
    
}
