/*
 * Carries an entity name and an optional field type filter as inputs and gathers dropdown entries,
 * each a map keyed "id" and "name", in the order they are added. Subclasses reuse it through the
 * one-argument constructor.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetEntityFieldDropdownList extends BaseSystemActionContext {

    private static final String ELEMENT_NAME = "name";
    private static final String ELEMENT_ID = "id";

    private final String entityName;
    private final String fieldType;
    private final List<Map<String, String>> dropdownList = new ArrayList<>();

    public GetEntityFieldDropdownList(String entityName) {
        // Delegates with a null fieldType, so no type filter is given.
        this(entityName, null);
    }

    /**
     *
     *  @param  entityName     entity
     *  @param  fieldType      entity field type to filter
     */
    public GetEntityFieldDropdownList(String entityName, String fieldType) {
        this.entityName = entityName;
        this.fieldType = fieldType;
    }

    public String getEntityName() {
        return this.entityName;
    }

    public String getFieldType() {
        return this.fieldType;
    }

    public List<Map<String, String>> getDropdownList() {
        // Shallow copy: the returned list can be changed freely, but its maps are the same objects
        // held here.
        return new ArrayList<>(this.dropdownList);
    }

    /**
     * A null id or name is stored as-is because HashMap allows nulls, and repeated ids produce
     * repeated entries.
     */
    public void addDropdownElement(String id, String name) {
        Map<String, String> element = new HashMap<>();

        element.put(ELEMENT_ID, id);
        element.put(ELEMENT_NAME, name);

        this.dropdownList.add(element);
    }
}
