package com.core.cbx.command;

/**
 * The interface represents Command.
 */
public interface Command {

}
