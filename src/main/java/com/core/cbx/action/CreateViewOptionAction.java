/*
 * Builds a new ViewOption entity from the option name, text and domain id held in the context. It
 * wraps the entity in a ViewOption and returns it under "result".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.CreateViewOption;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.view.entity.ViewOption;

/**
 * Implement the business logic of {@link CreateViewOption}.
 * 
 */
public class CreateViewOptionAction extends BaseAction<CreateViewOption> {

    @Override
    protected void process(CreateViewOption actionContext) throws ActionException {
        try {
            DynamicEntity optionEnt = DynamicEntityModel.createDynamicEntity("ViewOption");
            // Revision is explicitly set to null on the freshly created entity.
            optionEnt.put("revision", null);
            optionEnt.put("optionName", actionContext.getOptionName());
            optionEnt.put("optionText", actionContext.getOptionText());
            optionEnt.put("optionText", actionContext.getOptionText());
            optionEnt.put("domainId", actionContext.getDomainId());
            // The raw DynamicEntity is wrapped in a ViewOption before being stored as the result.
            actionContext.setResult("result", new ViewOption(optionEnt));
        } catch (DataException e) {
            // A DataException raised while creating the entity is converted by the shared handler.
            throw ActionExceptionHandler.getInstance().handle(e, actionContext);
        }
    }

}
