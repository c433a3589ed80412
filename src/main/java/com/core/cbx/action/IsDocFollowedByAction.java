/*
 * Asks the follow model whether the document with the context's id is followed, and stores the
 * boolean answer under "result".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.IsDocFollowedBy;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.follow.FollowThisModel;

public class IsDocFollowedByAction extends BaseAction<IsDocFollowedBy> {
  @Override
  protected void process(IsDocFollowedBy actionContext) throws ActionException {
    String docId = actionContext.getDocId();
    boolean result = FollowThisModel.isDocFollowedBy(docId);
    actionContext.setResult("result", result);
  }
}
