package com.core.cbx.security.exception;

/**
 * Authentication exception raised when building checksum cache data fails.
 * 
 *
 */
public class BuildingChecksumCacheDataException extends org.springframework.security.core.AuthenticationException{

	private static final long serialVersionUID = 1L;
	
	/**
	 * 
	 * @param msg
	 * @param extraInformation
	 */
	public BuildingChecksumCacheDataException(String msg, Object extraInformation) {
		// Passes extraInformation to the Spring Security superclass constructor.
		super(msg, extraInformation);		
	}
	
	/**
	 * 
	 * @param msg
	 * @param t
	 */
	public BuildingChecksumCacheDataException(String msg, Throwable t) {
		super(msg, t);		
	}
	
	/**
	 * 
	 * @param msg
	 */
	public BuildingChecksumCacheDataException(String msg) {
		super(msg);
	}

}
