package com.core.cbx.view.entity;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.constants.View;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.view.ViewModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A view: the query, columns, sortings, options and search criterion of a list, backed by a "View"
 * entity. Changes made through this class (sortings, search criterion) are written to the entity,
 * so saving {@link #getEntity()} keeps them.
 */
public class ViewDefinition {

    private final DynamicEntity entity;

    private final List<ViewColumn> columns = new ArrayList<ViewColumn>();

    private final List<ViewSorting> sortings = new ArrayList<ViewSorting>();

    private final List<ViewOption> options = new ArrayList<ViewOption>();

    private ViewSearching viewSearching;

    /** Loaded on first use. */
    private AdvancedSearchDefinition advancedSearchDefinition;

    /**
     * @param entity the "View" entity with its columns, sortings and options
     */
    public ViewDefinition(DynamicEntity entity) {
        // Kept so that the sorting and search criterion setters can write back to it.
        this.entity = entity;

        // The column, sorting and option lists are built once here. Later changes to the entity's
        // collections are not seen, and a missing collection gives an empty list.
        Collection<DynamicEntity> columnEntities = entity.getEntityCollection(View.COLUMNS);
        if (columnEntities != null) {
            for (DynamicEntity columnEntity : columnEntities) {
                columns.add(new ViewColumn(columnEntity));
            }
        }

        Collection<DynamicEntity> sortingEntities = entity.getEntityCollection(View.SORTINGS);
        if (sortingEntities != null) {
            for (DynamicEntity sortingEntity : sortingEntities) {
                sortings.add(new ViewSorting(sortingEntity));
            }
        }

        Collection<DynamicEntity> optionEntities = entity.getEntityCollection(View.OPTIONS);
        if (optionEntities != null) {
            for (DynamicEntity optionEntity : optionEntities) {
                options.add(new ViewOption(optionEntity));
            }
        }

        // A view without a search criterion has no searching.
        String searchCriterion = getSearchCriterion();
        // Must run after the entity is assigned, since it reads the criterion from it. Blank text
        // gives no searching, which is the same rule setSearchCriterion keeps.
        viewSearching = StringUtils.isBlank(searchCriterion) ? null : new ViewSearching(searchCriterion);
    }

    /**
     * @return the backing "View" entity
     */
    public DynamicEntity getEntity() {
        return entity;
    }

    public String getId() {
        return entity.getId();
    }

    public String getName() {
        return entity.getString(View.NAME);
    }

    /**
     * @return the title, usually a label key
     */
    public String getTitle() {
        return entity.getString(View.TITLE);
    }

    public String getModuleId() {
        return entity.getString(View.MODULE_ID);
    }

    /**
     * @return the id of the view query that lists the data
     */
    public String getQueryId() {
        return entity.getString(View.QUERY_ID);
    }

    /**
     * @return the search criterion text stored on the view
     */
    public String getSearchCriterion() {
        return entity.getString(View.SEARCH_CRITERION);
    }

    /**
     * Stores the criterion text of the given searching on the view; null clears it.
     */
    public void setSearchCriterion(ViewSearching searching) {
        // The entity stores whatever text the searching holds, even blank text. Only the in-memory
        // searching drops to null for blank text.
        entity.putValue(View.SEARCH_CRITERION, searching == null ? null : searching.getSearchCriterion());
        viewSearching = searching == null || StringUtils.isBlank(searching.getSearchCriterion()) ? null : searching;
    }

    /**
     * @return the searching built from the view's search criterion, or null if it has none
     */
    public ViewSearching getViewSearching() {
        return viewSearching;
    }

    /**
     * @return the advanced search the view refers to, or null if it refers to none
     * @throws ActionException if the advanced search cannot be loaded
     */
    public AdvancedSearchDefinition getAdvancedSearchDefinition() throws ActionException {
        // A view without an advanced search id, or whose load returns null, checks again on every
        // call. Only a non-null result is kept.
        if (advancedSearchDefinition == null) {
            String advancedSearchId = entity.getString(View.ADVANCED_SEARCH_ID);
            if (StringUtils.isNotEmpty(advancedSearchId)) {
                advancedSearchDefinition = ViewModel.getAdvancedSearchDefinitionById(advancedSearchId);
            }
        }
        return advancedSearchDefinition;
    }

    /**
     * @return the columns, in the entity's order; never null
     */
    public List<ViewColumn> getColumns() {
        return columns;
    }

    /**
     * @param fieldId the field id of the column
     * @return the first column with the field id, or null if there is none
     */
    public ViewColumn getColumn(String fieldId) {
        for (ViewColumn column : columns) {
            // The comparison is null-safe, so a null field id matches the first column whose field
            // id is null.
            if (StringUtils.equals(column.getFieldId(), fieldId)) {
                return column;
            }
        }
        return null;
    }

    /**
     * @return the sortings; never null
     */
    public List<ViewSorting> getSortings() {
        // Returned as held. Adding to or removing from it directly skips the write-back to the
        // entity, so use addSorting and removeSorting instead.
        return sortings;
    }

    /**
     * Adds a sorting to the view and its entity.
     */
    public void addSorting(ViewSorting sorting) {
        // Appended at the end, so list order is insertion order, not sorting sequence. Nothing
        // here sorts the list.
        sortings.add(sorting);
        updateSortingEntities();
    }

    /**
     * Removes every sorting on the field from the view and its entity.
     */
    public void removeSorting(String fieldId) {
        // Removing through the iterator avoids a ConcurrentModificationException. It also drops
        // every sorting on the field, not just the first.
        Iterator<ViewSorting> it = sortings.iterator();
        while (it.hasNext()) {
            if (StringUtils.equals(it.next().getFieldId(), fieldId)) {
                it.remove();
            }
        }
        // The entity is rewritten even when nothing matched.
        updateSortingEntities();
    }

    /**
     * @return the options; never null
     */
    public List<ViewOption> getOptions() {
        return options;
    }

    private void updateSortingEntities() {
        // A new list replaces the entity's sorting collection, in the order of the sortings list.
        List<DynamicEntity> sortingEntities = new ArrayList<DynamicEntity>();
        for (ViewSorting sorting : sortings) {
            sortingEntities.add(sorting.getEntity());
        }
        entity.putValue(View.SORTINGS, sortingEntities);
    }
}
