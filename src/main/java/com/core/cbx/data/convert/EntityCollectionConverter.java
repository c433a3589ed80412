/*
 * Passes collection values through as collections of DynamicEntity. The cast is unchecked, so the
 * element types are never verified. Null maps to null. Any other value is logged and then raises a
 * RuntimeException.
 */
package com.core.cbx.data.convert;

import com.core.cbx.common.convert.Converter;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.Collection;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class EntityCollectionConverter implements Converter<Collection<DynamicEntity>>
{
    private final CNTLogger logger = LogFactory.getLogger(getClass());
    
    public Collection<DynamicEntity> doConvert(Object value)
    {
        Collection<DynamicEntity> result = null;
        
        if (value == null)
        {
            return result;
        }
                        
        if (value instanceof Collection)
        {
            return (Collection)value;
        }
        else
        {
            logger.warn("Warning", "Collection convert error for: " + value);
            throw new RuntimeException("Failed to convert to Collection<DynamicEntity> type with value: " + value);
        }        
    }

    @Override
    public Collection<DynamicEntity> doConvert(Object value, Collection<DynamicEntity> defaultValue)
    {        
        // defaultValue is ignored: null input still yields null, and a non-collection still
        // throws.
        return this.doConvert(value);
    }
}
