package com.core.cbx.view.entity;

import com.core.cbx.data.constants.AdvancedSearch;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * A search field of an advanced search, backed by an "AdvancedSearchColumn" entity.
 */
public class AdvancedSearchColumn {

    /**
     * The getters read the entity on every call and cache nothing, so changes to the entity show
     * through at once.
     */
    private final DynamicEntity entity;

    /**
     * @param entity the "AdvancedSearchColumn" entity
     */
    public AdvancedSearchColumn(DynamicEntity entity) {
        this.entity = entity;
    }

    public String getFieldId() {
        return entity.getString(AdvancedSearch.FIELD_ID);
    }

    /**
     * @return comma separated fields the search field is matched against
     */
    public String getMappedField() {
        return entity.getString(AdvancedSearch.MAPPED_FIELD);
    }

    /**
     * @return class name of the {@code SearchValueParser} for the search value
     */
    public String getValueParser() {
        return entity.getString(AdvancedSearch.VALUE_PARSER);
    }
}
