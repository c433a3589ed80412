/*
 * Action exception for a change in the user's IP address. All three constructors use the id
 * "010064" and differ only in whether a description, a cause, or both are given.
 */
package com.core.cbx.action.exception;

/**
 * IPChange action exception to indicate user's ip changed
 *
 */
public class IPChangeActionException extends ActionException {


    private static final long serialVersionUID = 1L;

    public IPChangeActionException(String description, Throwable t) {
        super("010064", description, t);
    }

    public IPChangeActionException(String description) {
        super("010064", description);
    }

    public IPChangeActionException(Throwable t) {
        super("010064", t);
    }
}
