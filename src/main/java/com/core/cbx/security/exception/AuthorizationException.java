/*
 * Signals an authorization failure as a SystemException. Each constructor passes its id, message
 * arguments, description and cause unchanged to the matching superclass constructor.
 */
package com.core.cbx.security.exception;

import com.core.cbx.common.exception.SystemException;

/**
 * This class implements Authorization exception component
 * 
 */
public class AuthorizationException extends SystemException{

	private static final long serialVersionUID = 1L;

	/**
	 * constructor function with more args
	 * @param id Authorization exception id
	 */
	public AuthorizationException(String id) {
		super(id);
	}

	/**
	 * The message arguments travel with the id to the superclass as given.
	 */
	public AuthorizationException(String id, Object[] messageArgs) {
		super(id, messageArgs);
	}
	
	public AuthorizationException(String id, String description) {
		super(id, description);
	}
	
	public AuthorizationException(String id, Object[] messageArgs, String description) {
		super(id, messageArgs, description);
	}
	
	public AuthorizationException(String id, Throwable ex) {
		super(id, ex);
	}
	
	public AuthorizationException(String id, Object[] messageArgs, Throwable ex) {
		super(id, messageArgs, ex);
	}
	
	public AuthorizationException(String id, String description, Throwable ex) {
		super(id, description, ex);
	}

	public AuthorizationException(String id, Object[] messageArgs, String description, Throwable ex) {
		super(id, messageArgs, description, ex);
	}
	
	/**
	 * Supplies the fixed type code "05" to SystemException for every instance, whichever
	 * constructor built it.
	 */
	@Override
	protected String getTypeId() {
		return "05";
	}
}
