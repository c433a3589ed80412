/*
 * Constant values for command handling: log statuses, message keys, schema path, date-time
 * pattern, config keys, the heartbeat fallback and down/up codes.
 */
package com.core.cbx.command;

public interface CommandConstants {

	static final String COMMAND_LOG_STATUS_PENDING = "pending";

	static final String COMMAND_LOG_STATUS_ERROR = "error";

	static final String COMMAND_LOG_STATUS_COMPLETE = "complete";
	

	static final String ORIGINAL_MESSAGE = "originalMessage";

	static final String COMMAND_LOG_ID = "commandLogId";

    static final String XSD_FILE_PATH = "entity/Command.xsd";
	
    static final String XML_DATETIME_FORMAT = "YYYY-MM-DDThh:mm:ss.fffffffff";

	static final String SYS_CONFIG_MQ_NAME_PREFIX = "mq.name.prefix";

	static final String SYS_CONFIG_SYSTEM_COMMAND_HEARTBEAT = "system.command.heartbeat";
	
	/**
	 * Fallback heartbeat string that CommandQueueModel.getSystemHeartbeatInterval parses when the
	 * configured value is empty or cannot be read.
	 */
	static final String DEFAULT_HEARTBEAT = "120";
	
	static final int STATUS_DOWN = 0;
	   
	static final int STATUS_UP = 1;

}
