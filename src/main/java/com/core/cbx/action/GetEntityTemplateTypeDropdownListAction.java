/*
 * Fills a dropdown with the distinct template type labels that a named query returns for the
 * context's entity name. Each label serves as both the option value and its display text. A data
 * failure is rethrown as an action error that carries the entity name.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetEntityTemplateTypeDropdownList;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetEntityTemplateTypeDropdownListAction extends
    BaseAction<GetEntityTemplateTypeDropdownList> {
  private final static String QUERY_ID =
      "com.core.cbx.system.data.mapper.ActionMapper.getEntityTemplateTypeDropdownList";

  private final static String PARAM_ENTITY_NAME = "entityName";

  private final static String RESULT_LABEL = "label";

  @Override
  protected void process(GetEntityTemplateTypeDropdownList actionContext) throws ActionException {
    Map<String, Object> params = new HashMap<String, Object>();

    params.put(PARAM_ENTITY_NAME, actionContext.getEntityName());

    try {

      List<String> labels = new ArrayList<String>();
      List<DynamicEntity> entities = DynamicEntityModel.findByQuery(QUERY_ID, params);

      for (DynamicEntity entity : entities) {
        String label = entity.getString(RESULT_LABEL);

        // Duplicates are dropped by a linear search of the list, so the first occurrence wins and
        // the options keep the query's row order.
        if (!labels.contains(label)) {
          labels.add(label);
          actionContext.addDropdownElement(label, label);
        }
      }
    } catch (DataException e) {
      throw new ActionException("010057", "entity="
          + actionContext.getEntityName(), e);
    }
  }


}
