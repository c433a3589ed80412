package com.core.cbx.rbes;

import java.util.List;

/**
 * The order returned here is the order in which the execution engine receives the rules.
 */
public interface Agenda
{
    /**
     * <p>按优先级排序，然后返回排好序的规则
     * @param rules
     * @return
     */
    List<Rule> managePriority(List<Rule> rules);
}
