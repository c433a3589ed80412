package com.core.cbx.action;

import com.core.cbx.action.exception.ActionException;

/**
 * An interface for action, which executes a use case.
 *
 * @param <T> The type of action context.
 */
public interface Action<T extends ActionContext> {

    /**
     * Executes the action.
     * 
     * @param actionContext The action context.
     * @throws ActionException When there is any error.
     */
    void execute(T actionContext) throws ActionException;
}
