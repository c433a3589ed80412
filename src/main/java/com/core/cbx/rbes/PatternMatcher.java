package com.core.cbx.rbes;

import java.util.List;

/**
 * Used in two steps: match selects rules, then resolveConflict narrows that list using the same
 * memory and repository.
 */
public interface PatternMatcher
{
    /**
     * <p>完成规则、事实匹配
     * @param wm
     * @param rt
     * @return
     */
    List<Rule> match(WorkingMemory wm, RuleRepository rt);
    
    /**
     * <p>冲突消解
     * @param lis
     * @param wm
     * @param rt
     * @return
     */
    List<Rule> resolveConflict(List<Rule> lis, WorkingMemory wm, RuleRepository rt);
    
}
