/*
 * Stores facts in a HashMap keyed by name. Adding a fact under an existing name replaces the old
 * value, getFact returns null for unknown names, and getAllFacts returns the live map, so changes
 * through it affect this memory.
 */
package com.core.cbx.rbes;

import java.util.HashMap;
import java.util.Map;

public class DefaultWorkingMemory implements WorkingMemory
{
    
    private final Map<String, Object> facts = new HashMap<String, Object>();
    
    public DefaultWorkingMemory()
    {
        
    }
    
    @Override
    public void addFact(String name, Object fact)
    {
        this.facts.put(name, fact);
    }
    
    /**
     * <p>通过规则名得到事实，规则名可用规则的命名空间表示
     * @param name
     * @return
     */
    @Override
    public Object getFact(String name)
    {
        return this.facts.get(name);
    }
    
    /**
     * <p>得到当前内存中的所有对象
     */
    @Override
    public Map<String, Object> getAllFacts()
    {
        return this.facts;
    }
    
}
