package com.core.cbx.view.entity;

import com.core.cbx.data.constants.View;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * A name/text option of a view, e.g. PAGE_SIZE or BASE_CRITERION, backed by a "ViewOption" entity.
 */
public class ViewOption {

    /**
     * The values are read from the entity on each call, with no caching and no defaults.
     */
    private final DynamicEntity entity;

    /**
     * @param entity the "ViewOption" entity
     */
    public ViewOption(DynamicEntity entity) {
        this.entity = entity;
    }

    public String getOptionName() {
        return entity.getString(View.OPTION_NAME);
    }

    public String getOptionText() {
        return entity.getString(View.OPTION_TEXT);
    }
}
