/*
 * Builds a dropdown of distinct entity names from a query filtered by two flags, and labels each
 * option with localized text looked up from its module. The label lookup uses the current user's
 * locale and working domain, and any data failure becomes an action error.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetMainEntityDropdownList;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.resource.service.LabelManager;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetMainEntityDropdownListAction extends BaseAction<GetMainEntityDropdownList> {
  private final static String QUERY_ID =
      "com.core.cbx.system.data.mapper.ActionMapper.getMainEntityDropdownList";

  private final static String PARAM_NEED_SYSTEM_ENTITY = "needSystemEntity";

  private final static String PARAM_NEED_NON_SYSTEM_ENTITY = "needNonSystemEntity";

  private final static String RESULT_ENTITY_NAME = "entityName2";

  private final static String RESULT_MODULE = "module";

  private final static String LABEL_PREFIX = "lbl.";

  @Override
  protected void process(GetMainEntityDropdownList actionContext) throws ActionException {
    // With both flags false there is nothing to ask for, so the method returns before it touches
    // the user session or the database, and it adds no options.
    if (!actionContext.isNeedNonSystemEntity() && !actionContext.isNeedSystemEntity()) {
      return;
    }

    String locale = AuthenticationUtil.getUser().getCurrentLocale();
    String domainId = AuthenticationUtil.getUserWorkingDomainId();
    Map<String, Object> params = new HashMap<String, Object>();

    params.put(PARAM_NEED_SYSTEM_ENTITY, actionContext.isNeedSystemEntity());
    params.put(PARAM_NEED_NON_SYSTEM_ENTITY, actionContext.isNeedNonSystemEntity());

    try {

      List<String> entityNames = new ArrayList<String>();
      List<DynamicEntity> entities = DynamicEntityModel.findByQuery(QUERY_ID, params);

      for (DynamicEntity entity : entities) {
        String entityName = entity.getString(RESULT_ENTITY_NAME);

        // Only the first row for each entity name adds an option, so when several rows share a
        // name, the module of the first row sets the label.
        if (!entityNames.contains(entityName)) {
          entityNames.add(entityName);

          // The label key is the prefix joined to the module, so a module of "vendor" gives the
          // key "lbl.vendor".
          String label =
              LabelManager.getInstance().getLabel(LABEL_PREFIX + entity.getString(RESULT_MODULE),
                  locale, domainId);

          actionContext.addDropdownElement(entityName, label);
        }
      }
    } catch (DataException e) {
      throw new ActionException("010056", e);
    }
  }
}
