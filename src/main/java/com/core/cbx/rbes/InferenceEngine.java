/*
 * Produces a single result from the facts in working memory and the rules in a rule repository.
 */
package com.core.cbx.rbes;

public interface InferenceEngine
{
    Object getResult(WorkingMemory wm, RuleRepository rr);
}
