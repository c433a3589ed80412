/*
 * Runs a notification query keyed by the context's user id and stores the returned rows under
 * "result". Any exception, checked or not, goes to the shared handler, and the action exception it
 * returns is thrown.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetMessageDoc;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetMessageDocAction extends BaseAction<GetMessageDoc> {
  public static final String INBOX_QUERY_ID =
      "com.core.cbx.system.data.mapper.NotificationMapper.sumOfInboxes";

  @Override
  protected void process(GetMessageDoc actionContext) throws ActionException {
    try {
      String userId = actionContext.getUserId();

      Map<String, Object> params = new HashMap<String, Object>();

      params.put("userId", userId);
      List<DynamicEntity> entities = DynamicEntityModel.findByQuery(INBOX_QUERY_ID, params);
      // The rows are stored exactly as the query returned them, with no filtering in this method.
      actionContext.setResult("result", entities);
    } catch (Exception e) {
      throw ActionExceptionHandler.getInstance().handle(e, actionContext);
    }

  }
}
