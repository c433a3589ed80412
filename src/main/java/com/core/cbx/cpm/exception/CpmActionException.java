package com.core.cbx.cpm.exception;

import com.core.cbx.common.exception.SystemException;

/**
 * CPM service exception.
 */
public class CpmActionException extends SystemException {

	/** The identify of CPM service. */
	private static final String TYPE_ID = "10";

	/**
	 * Constructs a new CpmService exception with the specified message and
	 * parameters.
	 * 
	 * @param messageCode
	 *            the message code.
	 */
	public CpmActionException(String messageCode) {
		super(messageCode);
	}

	/**
	 * Constructs a new CpmService exception with the specified message and
	 * parameters.
	 * 
	 * @param messageCode
	 *            the message code
	 * @param messageArgs
	 *            the message arguments.
	 */
	public CpmActionException(String messageCode, Object[] messageArgs) {
		super(messageCode, messageArgs);
	}

	/**
	 * Constructs a new CpmService exception with the specified message and
	 * parameters.
	 * 
	 * @param messageCode
	 *            the message code
	 * @param description
	 *            the default description.
	 */
	public CpmActionException(String messageCode, String description) {
		super(messageCode, description);
	}

	/**
	 * Constructs a new CpmService exception with the specified message and
	 * parameters.
	 * 
	 * @param messageCode
	 *            the message code.
	 * @param cause
	 *            the caused exception.
	 */
	public CpmActionException(String messageCode, Throwable cause) {
		super(messageCode, cause);
	}

	/**
	 * Constructs a new CpmService exception with the specified message and
	 * parameters.
	 * 
	 * @param messageCode
	 *            the message code.
	 * @param messageArgs
	 *            the message arguments
	 * @param cause
	 *            the caused exception.
	 */
	public CpmActionException(String messageCode, Object[] messageArgs, Throwable cause) {
		super(messageCode, messageArgs, cause);
	}

	/**
	 * Constructs a new CpmService exception with the specified message and
	 * parameters.
	 * 
	 * @param messageCode
	 *            the message code.
	 * @param description
	 *            the default description.
	 * @param cause
	 *            the caused exception.
	 */
	public CpmActionException(String messageCode, String description, Throwable cause) {
		super(messageCode, description, cause);
	}

	/**
	 * Constructs a new CpmService exception with the specified message and
	 * parameters.
	 * 
	 * @param messageCode
	 *            the message code.
	 * @param messageArgs
	 *            the message arguments
	 * @param description
	 *            the default description.
	 * @param cause
	 *            the caused exception.
	 */
	public CpmActionException(String messageCode, Object[] messageArgs, String description, Throwable cause) {
		super(messageCode, messageArgs, description, cause);
	}

	/**
	 * Gets the identify of CPM service.
	 * 
	 * @return the identify of CPM service.
	 */
	public String getTypeId() {
		return TYPE_ID;
	}
}
