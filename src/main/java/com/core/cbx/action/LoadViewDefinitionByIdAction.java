/*
 * Returns the ViewDefinition for the given id under "viewDefinition". Its pre-authorization hook
 * is overridden to do nothing. A missing definition is thrown as ActionException 010015 inside the
 * try block, so it also passes through ActionExceptionHandler, and the handler's return value is
 * what actually gets thrown.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.LoadViewDefinitionById;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.view.ViewModel;
import com.core.cbx.view.entity.ViewDefinition;

public class LoadViewDefinitionByIdAction extends BaseAction<LoadViewDefinitionById>{
    @Override
    protected void preAuthorize(LoadViewDefinitionById actionContext) throws ActionException {
    }

    @Override
    public void process(LoadViewDefinitionById actionContext)throws ActionException{
        try {
            ViewDefinition viewDef = ViewModel.getViewDefinitionById(actionContext.getId());
            if(viewDef == null){
                throw new ActionException("010015",
                        "Failed to load ViewDefinition of id: " + actionContext.getId());
            }
            actionContext.setResult("viewDefinition", viewDef);
        } catch (ActionException e) {
            throw ActionExceptionHandler.getInstance().handle(e, actionContext);
        }
        
    }
}
