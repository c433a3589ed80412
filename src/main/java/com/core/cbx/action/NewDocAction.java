/*
 * Creates a new document through NewDocWorkerAction from the context's entity name, section id,
 * parent entity and main entity, and returns the worker's document under "docEntity".
 * Pre-authorization is overridden to do nothing. The type parameter lets subclasses supply a more
 * specific NewDoc context.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.NewDoc;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.NewDocWorkerAction;

public class NewDocAction<T extends NewDoc> extends BaseAction<T> implements Transactional{

    @Override
    protected void preAuthorize(T actionContext) throws ActionException {
        //do nothing
    }

    @SuppressWarnings("unchecked")
    @Override
    public void process(T actionContext) throws ActionException {
        NewDocWorkerAction newDocWorkerAction = new NewDocWorkerAction(actionContext.getEntityName(),actionContext.getSectionId(),actionContext.getParentEntity(),actionContext.getMainEntity());
        newDocWorkerAction.execute();
        actionContext.setResult("docEntity", newDocWorkerAction.getDoc());
    }

    
}
