/*
 * Unlocks one document by id through the unlock worker, the same worker other actions use to
 * release their own locks.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.UnlockDocByCurrUser;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.UnlockDocWorkerAction;

/**
 * Unlock the specified document for current user
 */
public class UnlockDocByCurrUserAction extends BaseAction<UnlockDocByCurrUser>  implements Transactional {
    @Override
    protected void process(UnlockDocByCurrUser actionContext) throws ActionException {
        // Built from the id alone; the document itself is not loaded here.
        UnlockDocWorkerAction unlockDocWorkerAction = new UnlockDocWorkerAction(actionContext.getDocId());
        unlockDocWorkerAction.execute();
    }
}
