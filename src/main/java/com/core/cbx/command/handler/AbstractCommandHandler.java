package com.core.cbx.command.handler;

import com.core.cbx.command.entity.Command;

/**
 * Minimal handler base whose process takes a command with no context map.
 */
public abstract class AbstractCommandHandler {

    public abstract void process(Command command);
}
