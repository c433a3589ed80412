package com.core.cbx.rbes;

import java.util.Map;

/**
 * |   事实知识库
 *  WM可以添加Fact，也可以根据规则名的命名空间得到事实，还可以得到所有的事实  
 */
public interface WorkingMemory
{
    /**
     * <p>添加事实
     * <p>规则名可用命名空间表示
     * @param name
     * @param fact
     */
    void addFact(String name, Object fact);
    
    /**
     * <p>通过规则名得到事实，规则名可用规则的命名空间表示
     * @param name
     * @return
     */
    Object getFact(String name);
    
    /**
     * <p>得到当前内存中的所有事实
     * @return
     */
    Map<String, Object> getAllFacts();
    
}
