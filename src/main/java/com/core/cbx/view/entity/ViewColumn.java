package com.core.cbx.view.entity;

import com.core.cbx.data.constants.View;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * A column of a view, backed by a "ViewColumn" entity.
 */
public class ViewColumn {

    private final DynamicEntity entity;

    /**
     * @param entity the "ViewColumn" entity
     */
    public ViewColumn(DynamicEntity entity) {
        // The entity is kept, not copied. Every getter reads it on each call, so changes to the
        // entity show through.
        this.entity = entity;
    }

    public String getFieldId() {
        return entity.getString(View.FIELD_ID);
    }

    /**
     * @return the SQL expression the column is selected from, e.g. "t.NAME"
     */
    public String getMappedField() {
        return entity.getString(View.MAPPED_FIELD);
    }

    /**
     * @return the column type, e.g. "Text", "Number", "Date" or "DateTime"
     */
    public String getColumnType() {
        // The value is passed on as stored and not checked against these types.
        return entity.getString(View.COLUMN_TYPE);
    }

    public String getDataFormat() {
        return entity.getString(View.DATA_FORMAT);
    }

    /**
     * A column without a visible flag is hidden.
     */
    public boolean isVisible() {
        return entity.getBoolean(View.VISIBLE, Boolean.FALSE);
    }
}
