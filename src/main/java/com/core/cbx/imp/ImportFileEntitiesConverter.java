/*
 * Contract for turning an import file into entities of a named type, with a message logger and
 * cancel-entity map.
 */
package com.core.cbx.imp;

import com.core.cbx.data.entity.DynamicEntity;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface ImportFileEntitiesConverter
{

    public List<DynamicEntity> convert(File file, String entityName);

    public void setMessageLogger(MessageLogger logger);
    
    public Map<DynamicEntity, DynamicEntity> getCancelEntityMap();
}
