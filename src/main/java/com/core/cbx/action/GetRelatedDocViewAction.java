/*
 * Asks the related-document manager for the view definitions that apply to the context's document
 * and its selected profile ids. It stores that list under "result" with no further handling.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetRelatedDocView;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.relateddoc.RelatedDocManager;
import com.core.cbx.view.entity.ViewDefinition;

import java.util.List;

public class GetRelatedDocViewAction extends BaseAction<GetRelatedDocView> {

  @Override
  protected void process(GetRelatedDocView actionContext) throws ActionException {
    List<ViewDefinition> result =
        RelatedDocManager.getRelatedDocViews(actionContext.getDoc(),
            actionContext.getSelectedProfileIds());
    actionContext.setResult("result", result);
  }
}
