package com.core.cbx.command.producer;

import com.core.cbx.command.entity.Command;
import com.core.cbx.data.exception.DataException;

/**
 * This class defines the manner of sending commands.
 *
 */
public abstract class CommandProducer {
    private static volatile CommandProducer INSTANCE = null;

    /**
     * Constructor
     */
	protected CommandProducer() {
	}
	
	/**
	 * Get the shared 'CommandProducer' instance, a 'JmsCommandProducer'.
	 *
	 * @return a 'CommandProducer' instance
	 */
    public static CommandProducer getInstance() {
		// Double-checked locking; the field is volatile so other threads see a fully built
		// instance.
		if (INSTANCE == null) {
			synchronized (CommandProducer.class) {
				if (INSTANCE == null) {
					// The implementation is always JMS here; this class has no setter to change
					// it.
					INSTANCE = new JmsCommandProducer();
				}
			}
		}
		
		return INSTANCE;
    }

    /**
     * This method sends a command.
     * 
     * @param command command
     * @throws DataException
     */
    public abstract void send(Command command) throws DataException;
}
