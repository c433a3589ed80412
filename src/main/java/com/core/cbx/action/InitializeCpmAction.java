package com.core.cbx.action;

import com.core.cbx.action.actionContext.InitializeCpm;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.cpm.exception.CpmActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.util.CpmUtil;
import com.core.cbx.util.VariableResolver;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

/**
 * Base class to support CPM initialization. Subclasses can override the save hooks to add
 * document-specific handling.
 */
public class InitializeCpmAction extends BaseAction<InitializeCpm> implements Transactional {

  @Override
  protected void process(InitializeCpm actionContext) throws ActionException {
    try {
      DynamicEntity doc = actionContext.getDoc();

      DynamicEntity cpmTempl =
          DynamicEntityModel.findUniqueEntityBy("CpmTempl", "id",
              actionContext.getCpmTemplateId(), true);
      // A missing template stops the action before any CPM doc is created.
      if (null == cpmTempl) {
        throw new ActionException("010026",
            "A CPM Template can not be found with id :" + actionContext.getCpmTemplateId());
      }

      VariableResolver vr = new VariableResolver();
      // applyLevel is resolved against the doc and must yield a list of entities; one CPM doc is
      // created and saved per entity.
      String applyLevel = ObjectUtils.toString(cpmTempl.get("applyLevel"));
      List<DynamicEntity> applyEntities = (List<DynamicEntity>) vr.resolve(doc, applyLevel);


      List<DynamicEntity> result = new ArrayList<DynamicEntity>();
      for (DynamicEntity entity : applyEntities) {
        DynamicEntity cpmDoc = null;
        try {
          cpmDoc = CpmUtil.createCpmDoc(cpmTempl, doc, entity);
        } catch (CpmActionException cpmEx) {
          CpmUtil.repackValidationError(cpmEx, actionContext);
          throw cpmEx;
        }
        // The hooks run once per CPM doc, right around its save; an exception from a hook stops
        // processing of the remaining entities.
        beforeSaveCpmDoc(cpmDoc);
        DynamicEntityModel.saveEntity(cpmDoc);
        afterSaveCpmDoc(cpmDoc);

        result.add(cpmDoc);
      }


      actionContext.setResult("result", result);
      // The source doc is returned alongside the created CPM docs.
      actionContext.setResult("docEntity", doc);
    } catch (DataException e) {
      throw new ActionException("013001", e);
    } catch (CpmActionException e) {
      throw new ActionException("013002", e);
    }
  }

  @Override
  protected void preAuthorize(InitializeCpm actionContext) throws ActionException {
    // implement security rule validation if required.
  }

  @Override
  protected void postAuthorize(InitializeCpm actionContext) throws ActionException {
    // implement security rule validation if required.
  }

  @Override
  protected void validate(InitializeCpm actionContext) throws ActionException {
    // Base validation runs first, then the anchor field date check for the chosen template.
    super.validate(actionContext);

    CpmUtil.validateAnchorFieldDate(actionContext, actionContext.getCpmTemplateId());
  }

  /**
   * Override beforeSaveCpmDoc action to provide customized handling. This method will be called
   * before the CPM doc is being persisted.
   */
  protected void beforeSaveCpmDoc(DynamicEntity cpmDoc) throws ActionException {

  }

  /**
   * Override afterSaveCpmDoc action to provide customized handling. This method will be called after
   * the CPM doc is being persisted.
   */
  protected void afterSaveCpmDoc(DynamicEntity cpmDoc) throws ActionException {

  }

}
