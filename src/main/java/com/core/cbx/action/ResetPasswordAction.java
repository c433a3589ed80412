/*
 * Resets a user's password. The verify code, user id, new password and confirmation are passed to
 * ResetPasswordProcessor, and its PasswordValidateResult is returned under "result". Any exception
 * is converted by ActionExceptionHandler.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ResetPassword;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.password.PasswordValidateResult;
import com.core.cbx.password.ResetPasswordProcessor;

import java.util.HashMap;
import java.util.Map;

public class ResetPasswordAction extends BaseAction<ResetPassword> implements Transactional {	
        /**
         * Key that process sets to true in the context map given to ResetPasswordProcessor.
         */
        public static final String RESET_PASSWORD_MODIFIED = "resetPasswordModified";

	@Override
	protected void process(ResetPassword actionContext) throws ActionException {
            try {
                String verifyCode = actionContext.getVerifyCode();
                String userId = actionContext.getUserId();
                String newPassword = actionContext.getNewPassword();
                String confirmPassword = actionContext.getConfirmPassword();
                ResetPasswordProcessor resetPsw = new ResetPasswordProcessor(verifyCode, userId, newPassword, confirmPassword);   
                
                Map<String, Object> context = new HashMap<>();
                context.put(RESET_PASSWORD_MODIFIED, true);
                // The result is returned as is.
                PasswordValidateResult reslut = resetPsw.process(context);
                //action context set result
                actionContext.setResult("result", reslut);
            } catch (Exception e) {
		// Catches every exception, including those from the processor, so all failures go through
		// the shared handler.
		throw ActionExceptionHandler.getInstance().handle(e, actionContext);
            }
	}
}
