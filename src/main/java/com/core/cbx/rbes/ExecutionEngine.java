/*
 * Runs an ordered list of rules and returns a result whose meaning depends on the implementation.
 */
package com.core.cbx.rbes;

import java.util.List;

public interface ExecutionEngine
{
    Object execute(List<Rule> rules);
}
