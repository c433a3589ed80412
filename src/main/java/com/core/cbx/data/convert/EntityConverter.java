/*
 * Passes DynamicEntity values through unchanged and returns null for null input. Any other value
 * logs two warnings, one naming its class, and returns null instead of throwing.
 */
package com.core.cbx.data.convert;

import com.core.cbx.common.convert.Converter;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.entity.DynamicEntity;

public class EntityConverter implements Converter<DynamicEntity>
{

    private final CNTLogger logger = LogFactory.getLogger(getClass());
    
    public DynamicEntity doConvert(Object value)
    {
        DynamicEntity result = null;
        
        if (value == null)
        {
            return result;
        }
        
        if (value instanceof DynamicEntity)
        {
            return ((DynamicEntity)value);
        }
        else
        {
            logger.warn("Warning", "Value converting error:" + value);
            logger.warn("Warning", "Expected type: DynamicEntity. Got: " + value.getClass().getName());
        }
        
        return null;
    }

    @Override
    public DynamicEntity doConvert(Object value, DynamicEntity defaultValue)
    {
        // defaultValue is ignored, so the result is the same as the one-argument form, null
        // included.
        return this.doConvert(value);
    }
}
