/*
 * Exposes an integer priority for rules that carry one, separate from the rule's type.
 */
package com.core.cbx.rbes;

//带优先级属性的Rule的接口
public interface PrioritizeRule
{
    int getPriority();
}
