package com.core.cbx.password;

import com.core.cbx.action.exception.ActionException;

import java.util.Map;

/**
 * PasswordProcessor.
 * 
 */
public interface PasswordProcessor {

	/**
	 * process a password request.
	 * 
	 * @param context
	 *            context
	 * @return the validate result
	 */
	PasswordValidateResult process(Map<String, Object> context)
			throws ActionException;

}
