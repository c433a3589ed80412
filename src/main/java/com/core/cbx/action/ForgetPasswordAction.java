/*
 * Runs the forgot-password processing for the user id in the context and returns the processor's
 * PasswordValidateResult as "result".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ForgetPassword;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.password.ForgetPasswordProcessor;
import com.core.cbx.password.PasswordValidateResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Implement the business logic of {@link ForgetPassword}.It will process the
 * forget password request of the given user.
 *
 */
public class ForgetPasswordAction extends BaseAction<ForgetPassword> implements Transactional {

    @Override
    protected void process(ForgetPassword actionContext) throws ActionException {

        try {
            String userId = actionContext.getUserId();
            ForgetPasswordProcessor forgetpsw = new ForgetPasswordProcessor(userId);
            // An empty map is passed as the processor context, and nothing written to it is read
            // back here.
            Map<String, Object> context = new HashMap<String, Object>();
            PasswordValidateResult reslut = forgetpsw.process(context);
            actionContext.setResult("result", reslut);
        } catch (Exception e) {
            // Any exception, not only data errors, is converted by the shared handler.
            throw ActionExceptionHandler.getInstance().handle(e, actionContext);
        }

    }

}
