package com.core.cbx.rbes;

import java.util.List;

/**
 * |  规则库
 *  接口提供各种方法 从RuleRepository中得到所有的规则，将规则加入到RuleRepository中等
 */
public interface RuleRepository
{
    //初始化
    public void init();
    
    /**
     * <p>添加规则    
     * @param rule
     */
    void addRule(Rule rule);
    
    /**
     * <p>得到所有规则
     * @return
     */
    List<Rule> getAllRules();
}
