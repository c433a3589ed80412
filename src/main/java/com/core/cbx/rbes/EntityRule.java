/*
 * Adapts a DynamicEntity into a Rule by reading its "type" field as a BigDecimal. The value
 * defaults to zero when absent and is cut to an int, so any fractional part is dropped.
 */
package com.core.cbx.rbes;

import com.core.cbx.data.entity.DynamicEntity;

import java.math.BigDecimal;

public class EntityRule implements Rule
{
    private final DynamicEntity entity;
    
    public EntityRule(DynamicEntity entity)
    {
        this.entity = entity;
    }
    
    @Override
    public int getType()
    {
        return entity.getBigDecimal("type", BigDecimal.ZERO).intValue();
    }
    
    
    public DynamicEntity getEntity()
    {
        return entity;
    }
    
}
