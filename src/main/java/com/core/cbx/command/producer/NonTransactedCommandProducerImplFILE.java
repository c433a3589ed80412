/*
 * Writes each command's XML to a file under the queue path, in a subfolder named after the command
 * type, with a name made from a timestamp and a UUID. The content is written to a .tmp file and
 * then renamed to .msg, so a .msg file appears only once its content is complete. The queue path
 * is resolved once, in the constructor, from system configuration, falling back to the temp
 * folder.
 */
package com.core.cbx.command.producer;

import com.core.cbx.command.CommandQueueModel;
import com.core.cbx.command.entity.Command;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.IOUtil;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.exception.DataException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * This class save a non_transacted command to file zone 
 */
public class NonTransactedCommandProducerImplFILE extends NonTransactedCommandProducer {
	public static final String KEY_QUEUE_PATH = "system.command.nonTransactedQueuePath";
	public static final String POSTFIX_TEMP = ".tmp";
	public static final String POSTFIX_MSG = ".msg";
	/**
	 * Timestamp part of each file name; the UUID appended after it keeps names distinct for
	 * commands written in the same instant.
	 */
	private static final String DATE_TIME_FORMAT = "YYYYMMDDhhmmss.fffffffff";
	private final String commandQueuePath;

	/**
	 * Create a 'CommandProducer' instance.
	 */
	protected NonTransactedCommandProducerImplFILE() {
		//The queue path may be left unconfigured; the system temp folder is used then
		commandQueuePath = NonTransactedCommandProducerImplFILE.getCommandQueuePath();

		LOGGER.debug("The command queue path : " + commandQueuePath);

		// getCommandQueuePath already falls back to the temp folder, so this throws only if that
		// path is empty as well.
		if (StringUtils.isEmpty(commandQueuePath)) {
			throw new IllegalArgumentException("Failed to initiate file directory for command message");
		}
	}
	
	public static String getCommandQueuePath() {
		String result = null;
		
		SystemConfigManager systemConfigManager = SystemConfigManager.getInstance();
		result = systemConfigManager.getConfigValue(KEY_QUEUE_PATH, "/");
		
		LOGGER.debug("Queue path defined in domain attribute: " + result);
		if (StringUtils.isEmpty(result)) {
			result = IOUtil.getTempFolderPath();
			
			LOGGER.debug("Queue path is not defined in domain attribute, using system temp directly");
		} else {
			// A single trailing '/' or '\' is replaced with File.separator; for example,
			// "C:\queue/" becomes "C:\queue\" on Windows. A value without a trailing separator is
			// returned as configured.
			if (result.endsWith("/") || result.endsWith("\\")) {
				result = StringUtils.substring(result, 0, result.length() - 1) + File.separator;
			}
		}
		
		return result;
	}

	/**
	 * This method sends a command to a file for file implementation. 
	 * The storage path is {commandQueuePath}/{commandType}/. 
	 *
     * @param command command
	 * @throws DataException
	 */
	@Override
	public void send(Command command) throws DataException {
		// A null command or an empty command type only logs a warning and returns with nothing
		// written, whereas JmsCommandProducer throws on a null command.
		if (command == null) {
			LOGGER.warn("send", "The comman is NULL");
			return;
		}
		
		if (StringUtils.isEmpty(command.getCommandType())) {
			LOGGER.warn("send.2", "The command type is empty");
			return;
		}
		
		// serialize
		String message = CommandQueueModel.toCommandXml(command);
		
		String commandType = command.getCommandType();
		
        //filename: date time followed by a UUID
		//Note: Don't replace 'commandType' with 'File.separator + commandType'.
		String filename = commandQueuePath + commandType + File.separator
						+ DateTime.now().format(DATE_TIME_FORMAT) 
						+ UUIDGenerator.getUUID(); 
		
		LOGGER.info("Sening command message: " + commandType);

		try{
			IOUtil.writeBytesToFile(message.getBytes("UTF-8"), (filename + POSTFIX_TEMP), Boolean.TRUE);
			
			File file = new File(filename + POSTFIX_TEMP);
			if (file != null) {
				File newFile = new File(filename + POSTFIX_MSG);
				// renameTo reports failure only through its return value, so it is turned into an
				// IOException and reported through the same path as a write failure.
				if (!file.renameTo(newFile)) {
					throw new IOException("Fail to rename to " + filename + POSTFIX_MSG);
				}

				LOGGER.info("Successfully rename to " + filename + POSTFIX_MSG);
			}
		}
		catch (Exception e) {
			// Every write or rename failure is rethrown as a DataException that keeps the cause.
			LOGGER.error("send()", "Error in writing command to file system", e);
			throw new DataException("send()", "Error in writing command to file system", e);
		}
	}
}
