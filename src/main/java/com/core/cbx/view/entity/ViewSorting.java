package com.core.cbx.view.entity;

import com.core.cbx.data.constants.View;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * A sorting of a view, backed by a "ViewSorting" entity. The setters write to the entity, so a
 * saved view keeps the changes.
 * <p/>
 * Sortings are ordered by their sorting sequence, which sets the precedence of the sort columns.
 */
public class ViewSorting implements Comparable<ViewSorting> {

    private final DynamicEntity entity;

    /**
     * @param entity the "ViewSorting" entity
     */
    public ViewSorting(DynamicEntity entity) {
        this.entity = entity;
    }

    /**
     * @return the backing "ViewSorting" entity
     */
    DynamicEntity getEntity() {
        // Package-private so that ViewDefinition can write the sortings back to the view entity.
        return entity;
    }

    public String getFieldId() {
        return entity.getString(View.FIELD_ID);
    }

    public void setFieldId(String fieldId) {
        entity.putValue(View.FIELD_ID, fieldId);
    }

    /**
     * @return "asc" or "desc"
     */
    public String getSortingType() {
        return entity.getString(View.SORTING_TYPE);
    }

    public void setSortingType(String sortingType) {
        entity.putValue(View.SORTING_TYPE, sortingType);
    }

    /**
     * A sorting without a sequence counts as 0.
     */
    public long getSortingSeq() {
        Long seq = entity.getLong(View.SORTING_SEQ);
        return seq == null ? 0L : seq.longValue();
    }

    public void setSortingSeq(long sortingSeq) {
        entity.putValue(View.SORTING_SEQ, Long.valueOf(sortingSeq));
    }

    @Override
    public int compareTo(ViewSorting other) {
        // Orders by sequence only. Two different sortings with the same sequence compare as 0, so
        // compareTo is not consistent with equals, and a TreeSet would keep only one of them.
        long seq = getSortingSeq();
        long otherSeq = other.getSortingSeq();
        // Compares rather than subtracts. For example, with sequences 1 and 4294967297, (int) (seq
        // - otherSeq) is 0 and would call them equal.
        return seq < otherSeq ? -1 : (seq == otherSeq ? 0 : 1);
    }
}
