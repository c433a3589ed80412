/*
 * Fetches the recent-access list for the signed-in user's username and stores it under "result".
 * Data failures become action errors through the shared handler.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetRecentAccess;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.doc.Recent;
import com.core.cbx.doc.RecentAccessManager;
import com.core.cbx.security.AuthenticationUtil;

import java.util.List;

public class GetRecentAccessAction extends BaseAction<GetRecentAccess> implements Transactional {

  @Override
  protected void process(GetRecentAccess actionContext) throws ActionException {
    try {
      List<Recent> recents =
          RecentAccessManager.getInstance().getRecentAccessList(
              AuthenticationUtil.getUser().getUsername());
      actionContext.setResult("result", recents);
    } catch (DataException e) {
      throw ActionExceptionHandler.getInstance().handle(e, actionContext);
    }
  }

  /**
   * This empty override means the base class version of this hook does not run for this action,
   * and postAuthorize below is emptied the same way.
   */
  @Override
  protected void preAuthorize(GetRecentAccess actionContext) throws ActionException {

  }

  @Override
  protected void postAuthorize(GetRecentAccess actionContext) throws ActionException {

  }

}
