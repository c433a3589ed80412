/*
 * One unit of work that execute runs, failing with ActionException.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;

public interface WorkerAction {

	public void execute() throws ActionException;

}
