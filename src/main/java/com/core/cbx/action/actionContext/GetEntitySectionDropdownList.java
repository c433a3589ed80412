/*
 * Reuses the entity field dropdown context with no field type filter.
 */
package com.core.cbx.action.actionContext;

public class GetEntitySectionDropdownList extends GetEntityFieldDropdownList {
    public GetEntitySectionDropdownList(String entityName) {
        super(entityName);
    }
}
