/*
 * Answers whether a document already has a CPM document. It searches CpmDoc entities by module,
 * referenced document id and the latest flag, then stores true or false under "result".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.IsCpmDocAssigned;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import java.util.List;

public class IsCpmDocAssignedAction extends BaseAction<IsCpmDocAssigned> {

  @Override
  protected void process(IsCpmDocAssigned actionContext) throws ActionException {
    try {
      Criterion criterion = new Criterion("CpmDoc");
      criterion.addRestriction(Restriction.eq("module", actionContext.getModule()));
      criterion.addRestriction(Restriction.eq("docId", actionContext.getRefDocId()));
      criterion.addRestriction(Restriction.eq("isLatest", true));
      List<DynamicEntity> cpmDocs = DynamicEntityModel.findEntities(criterion, false);

      // A null list and an empty list both mean no match, so the result is false; one or more rows
      // give true.
      if (cpmDocs == null || cpmDocs.isEmpty()) {
        actionContext.setResult("result", false);
      } else {
        actionContext.setResult("result", true);
      }
    } catch (DataException e) {
      throw new ActionException("010030",
          "Fail to list CPM tasks summary with document ID : " + actionContext.getRefDocId(), e);
    }
  }

  /**
   * This empty override means the base class version of this hook does not run here, and
   * postAuthorize below is the same.
   */
  @Override
  protected void preAuthorize(IsCpmDocAssigned actionContext) throws ActionException {

  }

  @Override
  protected void postAuthorize(IsCpmDocAssigned actionContext) throws ActionException {

  }

}
