/*
 * Exposes an integer type code for classifying rules; the type carries no priority.
 */
package com.core.cbx.rbes;

/**
 * 规则接口，提供规则的类型（具体规则类型数字代表的含义由规则决定）
 */
public interface Rule
{
    int getType();
}
