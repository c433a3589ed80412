/*
 * Carries the four inputs of a password reset: the verify code, user id, new password and its
 * confirmation, all read-only after construction.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

public class ResetPassword extends BaseSystemActionContext {

	private final String verifyCode;
	private final String userId;
	private final String newPassword;
	private final String confirmPassword;

	/**
	 * Stores the values as given; nothing here checks that the two passwords match or that any
	 * value is non-null.
	 */
	public ResetPassword(String verifyCode, String userId, String newPassword, String confirmPassword){
		
		this.verifyCode = verifyCode;
		this.userId = userId;
		this.newPassword = newPassword;
		this.confirmPassword = confirmPassword;
	}

	public String getVerifyCode() {
		return verifyCode;
	}

	public String getUserId() {
		return userId;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public String getConfirmPassword() {
		return confirmPassword;
	}
}
