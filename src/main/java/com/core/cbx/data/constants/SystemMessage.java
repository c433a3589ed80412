/*
 * Holds String constants for the system message entity and its field keys. Its protected
 * constructor keeps code in other packages from creating instances except through a subclass.
 */
package com.core.cbx.data.constants;

public class SystemMessage {
	public static final String ENTITY_NAME_SYSTEM_MESSAGE = "SystemMessage";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String ID = "id";
	public static final String LOCALE = "locale";
	public static final String MESSAGE = "message";
	public static final String MESSAGE_ID = "messageId";
	public static final String REVISION = "revision";
	public static final String TYPE = "type";

	protected SystemMessage() {
		super();
	}
}
