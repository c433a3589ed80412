/*
 * Carries an entity name and a source type as inputs and collects dropdown entries as output; each
 * entry is a map with "id" and "name" keys, appended in call order.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetCostElementSourceDropdownList extends BaseSystemActionContext {

    /**
     * The four public constants name the source type values; the constructor does not check
     * sourceType against them.
     */
    public static final String SOURCE_TYPE_FIELD = "FIELD" ;

    public static final String SOURCE_TYPE_FIXED = "FIXED" ;

    public static final String SOURCE_TYPE_LOOKUP = "LOOKUP" ;

    public static final String SOURCE_TYPE_CUSTOMIZED = "CUSTOMIZED" ;

    private static final String ELEMENT_NAME = "name";
    private static final String ELEMENT_ID = "id";

    private final String entityName;
    private final String sourceType ;
    private final List<Map<String, String>> dropdownList = new ArrayList<>();

    public GetCostElementSourceDropdownList(String entityName, String sourceType) {
	this.entityName = entityName;
	this.sourceType = sourceType;
    }

    public String getEntityName() {
	return this.entityName;
    }

    public String getSourceType() {
	return this.sourceType;
    }

    public List<Map<String, String>> getDropdownList() {
	// Returns a shallow copy: adding to the returned list leaves this context unchanged, but the
	// entry maps are shared.
	return new ArrayList<>(this.dropdownList);
    }

    /**
     * Duplicates are appended, not merged; for example, addDropdownElement("A1", "Alpha") adds the
     * entry {id=A1, name=Alpha}.
     */
    public void addDropdownElement(String id, String name) {
	Map<String, String> element = new HashMap<>();
	element.put(ELEMENT_ID, id);
	element.put(ELEMENT_NAME, name);
	this.dropdownList.add(element);
    }

}
