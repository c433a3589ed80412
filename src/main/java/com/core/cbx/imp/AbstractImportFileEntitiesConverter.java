/*
 * Holds the message logger and cancel-entity map that import converters share, leaving convert to
 * subclasses.
 */
package com.core.cbx.imp;

import com.core.cbx.data.entity.DynamicEntity;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractImportFileEntitiesConverter implements ImportFileEntitiesConverter
{
    protected MessageLogger msgLogger;
    /**
     * getCancelEntityMap returns this same map rather than a copy, so callers see and change it;
     * it starts empty for each converter.
     */
    protected Map<DynamicEntity, DynamicEntity> cancelEntityMap = new HashMap<>();

    @Override
    public void setMessageLogger(MessageLogger msgLogger)
    {
        this.msgLogger = msgLogger;
    }

    @Override
    public Map<DynamicEntity, DynamicEntity> getCancelEntityMap()
    {
        return this.cancelEntityMap;
    }
}
