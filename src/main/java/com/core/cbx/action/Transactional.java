package com.core.cbx.action;

/**
 * Mark the Action can be executed in a transaction.
 */
public interface Transactional {
}
