package com.core.cbx.view.entity;

import com.core.cbx.data.constants.AdvancedSearch;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An advanced search, backed by an "AdvancedSearch" entity.
 */
public class AdvancedSearchDefinition {

    private final List<AdvancedSearchColumn> configColumns = new ArrayList<AdvancedSearchColumn>();

    /**
     * @param entity the "AdvancedSearch" entity with its columns
     */
    public AdvancedSearchDefinition(DynamicEntity entity) {
        // A missing column collection leaves the list empty, never null.
        Collection<DynamicEntity> columns = entity.getEntityCollection(AdvancedSearch.COLUMNS);
        if (columns != null) {
            for (DynamicEntity column : columns) {
                configColumns.add(new AdvancedSearchColumn(column));
            }
        }
    }

    /**
     * @return the configured search fields, in the entity's order; never null
     */
    public List<AdvancedSearchColumn> getConfigColumns() {
        // Returns the list as held. Changes to it alter this definition but are never written back
        // to the entity.
        return configColumns;
    }
}
