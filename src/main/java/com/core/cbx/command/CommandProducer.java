package com.core.cbx.command;

/**
 * The interface represents CommandProducer.
 */
public interface CommandProducer {

	/**
	 * Sends a single command message.
	 */
	void sendCommand(Command message);
}
