/*
 * Looks up the password policy for the domain named in the context and stores it under "result".
 * Nothing is caught here, so any exception passes to the caller.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetPasswordPolicy;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.password.PasswordModel;

public class GetPasswordPolicyAction extends BaseAction<GetPasswordPolicy> {

  @Override
  protected void process(GetPasswordPolicy actionContext) throws ActionException {
    DynamicEntity policy = PasswordModel.getPasswordPolicy(actionContext.getDomainId());
    actionContext.setResult("result", policy);
  }
}
