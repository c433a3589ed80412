/*
 * Runs the CPM summary query for the context document's id and stores the returned rows under
 * "result". A data failure becomes an action error that names that id.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ListCpmDocTaskSummary;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.system.data.mapper.CpmMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListCpmDocTaskSummaryAction extends BaseAction<ListCpmDocTaskSummary> {
  /**
   * The statement name is the mapper class's fully qualified name plus the method suffix, so
   * renaming or moving that class changes the name sent to the query.
   */
  private static final String LIST_SUMMARY_SQL = CpmMapper.class.getName()
      + ".listCpmSummary";

  private static final String DOC_ID = "docId";

  @Override
  protected void process(ListCpmDocTaskSummary actionContext) throws ActionException {
    try {
      String docId = actionContext.getDoc().getId();
      Map<String, Object> params = new HashMap<String, Object>();
      params.put(DOC_ID, docId);

      List<DynamicEntity> result = DynamicEntityModel.findByQuery(LIST_SUMMARY_SQL, params);
      actionContext.setResult("result", result);
    } catch (DataException e) {
      throw new ActionException("010030",
          "Fail to list CPM tasks summary with document ID : " + actionContext.getDoc().getId(), e);
    }

  }

  /**
   * This empty override means the base class version of this hook does not run here, and
   * postAuthorize below is the same.
   */
  @Override
  protected void preAuthorize(ListCpmDocTaskSummary actionContext) throws ActionException {

  }

  @Override
  protected void postAuthorize(ListCpmDocTaskSummary actionContext) throws ActionException {

  }

}
