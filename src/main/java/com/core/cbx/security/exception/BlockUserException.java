package com.core.cbx.security.exception;

/**
 * Use this exception when user has been blocked.
 * 
 *
 */
public class BlockUserException extends org.springframework.security.core.AuthenticationException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Spring Security exception, so it takes part in Spring's authentication failure handling.
	 */
	public BlockUserException(String msg) {
		super(msg);
	}


}
