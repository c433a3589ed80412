/*
 * Base processor that keeps the mapping container given to setContainer and returns it from
 * getContainer; processUpdate, setRuleContent and setUser do nothing.
 */
package com.core.cbx.inheritance.transform;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.inheritance.entity.DataMappingContainer;
import com.core.cbx.security.user.CntUser;

public class AbstractDMRProcessor implements DMRProcessor {

  protected DataMappingContainer transformationContainer;

  @Override
  public DataMappingContainer getContainer() {
    return transformationContainer;
  }

  @Override
  public DynamicEntity processTransform(DynamicEntity seo, DynamicEntity deo) throws Exception {
    // Without an override, a transform yields null rather than a target entity.
    return null;
  }

  @Override
  public void processUpdate(DynamicEntity des) throws Exception {

  }

  @Override
  public void setContainer(DataMappingContainer dmContainer) {
    this.transformationContainer = dmContainer;
  }

  @Override
  public void setRuleContent(Object dmr) {

  }

  @Override
  public void setUser(CntUser userInfo) {

  }

}
