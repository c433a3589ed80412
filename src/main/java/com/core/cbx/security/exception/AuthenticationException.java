package com.core.cbx.security.exception;

import com.core.cbx.common.exception.SystemException;

/**
 * 
 * security authentication exception component
 * 
 */
public class AuthenticationException extends SystemException {

	private static final long serialVersionUID = 1L;

	/**
	 * constructor function with more args
	 * @param id error id
	 */
	public AuthenticationException(String id) {
		super(id);
	}

	/**
	 * constructor function with more args
	 * @param id 
	 * @param messageArgs
	 */
	public AuthenticationException(String id, Object[] messageArgs) {
		super(id, messageArgs);
	}
	
	/**
	 * constructor function with more args
	 * @param id error id
	 * @param description error meanings
	 */
	public AuthenticationException(String id, String description) {
		super(id, description);
	}
	
	/**
	 * constructor function with more args
	 * @param id of error
	 * @param messageArgs extra parameters
	 * @param description description of error
	 */
	public AuthenticationException(String id, Object[] messageArgs, String description) {
		super(id, messageArgs, description);
	}
	
	/**
	 * constructor function with more args
	 * @param id of error
	 * @param ex error object
	 */
	public AuthenticationException(String id, Throwable ex) {
		super(id, ex);
	}
	
	/**
	 * constructor function with more args
	 * @param id of error
	 * @param messageArgs extra parameter
	 * @param ex error object.
	 */
	public AuthenticationException(String id, Object[] messageArgs, Throwable ex) {
		super(id, messageArgs, ex);
	}
	
	/**
	 * constructor function with more args
	 * @param id id of error
	 * @param description description message
	 * @param ex error object
	 */
	public AuthenticationException(String id, String description, Throwable ex) {
		super(id, description, ex);
	}

	/**
	 * constructor function with more args
	 * @param id id of error
	 * @param messageArgs value of massage
	 * @param description description message
	 * @param ex error object
	 */
	public AuthenticationException(String id, Object[] messageArgs, String description, Throwable ex) {
		super(id, messageArgs, description, ex);
	}
	
	/**
	 * get type id of error
	 */
	@Override
	protected String getTypeId() {
		// Type id "04" sets authentication errors apart from authorization errors, which use "05".
		return "04";
	}
}
