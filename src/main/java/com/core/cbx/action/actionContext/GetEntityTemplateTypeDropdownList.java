/*
 * Reuses the entity field dropdown context with no field type filter.
 */
package com.core.cbx.action.actionContext;

public class GetEntityTemplateTypeDropdownList extends GetEntityFieldDropdownList {
    public GetEntityTemplateTypeDropdownList(String entityName) {
        super(entityName);
    }
}
