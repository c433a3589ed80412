/*
 * Holds rules in an in-memory synchronized list, and init does nothing. getAllRules returns the
 * live list itself, not a copy, so a caller iterating it should synchronize on that list while
 * other threads may add rules.
 */
package com.core.cbx.rbes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultRuleRepository implements RuleRepository
{
    private final List<Rule> rules = Collections.synchronizedList(
            new ArrayList<Rule>());
    
    public DefaultRuleRepository()
    {
        
    }
    
    @Override
    public void init()
    {
        
    }
    
    @Override
    public void addRule(Rule rule)
    {
        synchronized (rules)
        {
            rules.add(rule);
        }
    }
    
    @Override
    public List<Rule> getAllRules()
    {
        return rules;
    }
    
}
