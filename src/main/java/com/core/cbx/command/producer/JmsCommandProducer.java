package com.core.cbx.command.producer;

import com.core.cbx.command.CommandQueueModel;
import com.core.cbx.command.entity.Command;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.jms.JmsModel;

/**
 * This class implements the method of sending JMS message.
 * 
 */
public class JmsCommandProducer extends CommandProducer {
    private static final CNTLogger LOGGER = LogFactory.getLogger(JmsCommandProducer.class);

    /**
     * Constructor
     */
    public JmsCommandProducer() {
    	//Do nothing
    }
    
	/**
	 * This method sends a command to 'Router' queue for JMS implementation.
	 * 
	 * @param command command
	 * @throws DataException
	 */
	@Override
	public void send(Command command)  throws DataException {
		// validate input
		if(command == null) {
			LOGGER.error("01070018", "Command is blank.");
			throw new DataException("01070018","Command is blank.");
		}
		
		// serialize
		String message = CommandQueueModel.toCommandXml(command);
		
		// send to JMS:
		String queueAlias = "Router";
		// Every command goes to the queue alias "Router", whatever its type.
		JmsModel.sendTextMessage(message, queueAlias);
	}

}
