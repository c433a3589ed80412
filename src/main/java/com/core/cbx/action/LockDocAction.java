/*
 * Hands document locking to LockDocWorkerAction for the context's doc id and module code. It then
 * returns the worker's outcome as the string "true" or "false" under "result", and whatever
 * getDocLock returns under "docLock".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.LockDoc;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.LockDocWorkerAction;

public class LockDocAction extends BaseAction<LockDoc> implements Transactional{

    @SuppressWarnings("unchecked")
    @Override
    public void process(LockDoc actionContext) throws ActionException {
        LockDocWorkerAction lockDocWorkerAction = new LockDocWorkerAction(actionContext.getDocId(),actionContext.getModuleCode());
        lockDocWorkerAction.execute();
        
        actionContext.setResult("result", String.valueOf(lockDocWorkerAction.isResult()));
        actionContext.setResult("docLock", lockDocWorkerAction.getDocLock());
    }

}
