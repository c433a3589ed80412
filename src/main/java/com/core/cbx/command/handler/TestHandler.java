/*
 * Command handler whose only effect is to write the command, rendered as XML, and its context map
 * to the debug log.
 */
package com.core.cbx.command.handler;

import com.core.cbx.command.CommandQueueModel;
import com.core.cbx.command.entity.Command;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.exception.DataException;

import java.util.Map;

/**
 * Test handler. For testing purpose only.
 */
public class TestHandler extends CommandHandlerImp {
private static final CNTLogger LOGGER = LogFactory.getLogger(TestHandler.class); 

	@Override
	protected void processMessage(Command command, Map<String, Object> context) throws DataException {
		LOGGER.debug("Test handler");
		// The XML is built by toCommandXml even when debug logging is off, because the string is
		// concatenated before debug is called.
		LOGGER.debug("The command Xml: " + CommandQueueModel.toCommandXml(command));
		LOGGER.debug("context: " + context);
	}

}
