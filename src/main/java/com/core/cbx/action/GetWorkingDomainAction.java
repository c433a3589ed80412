/*
 * Returns the domains that a query lists for a domain id, with the Domain entity of that id added
 * at the end. A failure in either lookup becomes an action error that names the domain id.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetWorkingDomain;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetWorkingDomainAction extends BaseAction<GetWorkingDomain> {

  private static final String QUERY_ID_GET_WORKING_DOMAIN = "getWorkingDomain";

  private static final String PARAMS_DOMAIN_ID = "domainId";

  @Override
  protected void process(GetWorkingDomain actionContext) throws ActionException {
    String domainId = actionContext.getDomainId();

    try {
      Map<String, Object> params = new HashMap<String, Object>();

      params.put(PARAMS_DOMAIN_ID, domainId);

      List<DynamicEntity> domains =
          DynamicEntityModel.findByQuery(QUERY_ID_GET_WORKING_DOMAIN, params);

      // the requested domain itself is always appended to the result
      DynamicEntity specDomain =
          DynamicEntityModel.findUniqueEntityBy("Domain", "id", domainId, false);
      // A null list from the query is replaced by an empty one so the add below cannot fail, and
      // the result then holds only the requested domain.
      if (domains == null) {
        domains = new ArrayList<DynamicEntity>();
      }
      // This entity goes in last, after the query rows, so callers find it at the end of the list.
      domains.add(specDomain);

      actionContext.setResult("result", domains);
    } catch (DataException e) {
      throw new ActionException("015010",
          "Can't get working domain with domain id: "
              + domainId, e);
    }
  }
}
