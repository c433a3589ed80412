/*
 * Runs one inference pass as a pipeline of pluggable stages. The pattern matcher selects the rules
 * that match the facts in working memory and then resolves conflicts among them. The agenda orders
 * the remaining rules by priority, and the execution engine runs that list and returns its result.
 * The default constructor leaves all three stages null, so each must be set through its setter
 * before getResult is called.
 */
package com.core.cbx.rbes;

import java.util.List;

public class DefaultInferenceEngine implements InferenceEngine
{
    private PatternMatcher patternMatcher;
    
    private Agenda agenda;
    
    private ExecutionEngine executionEngine;
    
    public DefaultInferenceEngine()
    {
        
    }
    
    public Object getResult(WorkingMemory wm, RuleRepository rr)
    {
        List<Rule> rules = getPatternMatcher().match(wm, rr);
        rules = getPatternMatcher().resolveConflict(rules, wm, rr);
        rules = getAgenda().managePriority(rules);
        return getExecutionEngine().execute(rules);
    }
    
    public PatternMatcher getPatternMatcher()
    {
        return patternMatcher;
    }
    
    public void setPatternMatcher(PatternMatcher patternMatcher)
    {
        this.patternMatcher = patternMatcher;
    }
    
    public Agenda getAgenda()
    {
        return agenda;
    }
    
    public void setAgenda(Agenda agenda)
    {
        this.agenda = agenda;
    }
    
    public ExecutionEngine getExecutionEngine()
    {
        return executionEngine;
    }
    
    public void setExecutionEngine(ExecutionEngine executionEngine)
    {
        this.executionEngine = executionEngine;
    }
    
    
}
