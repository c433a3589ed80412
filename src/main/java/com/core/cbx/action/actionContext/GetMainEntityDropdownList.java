/*
 * Holds two flags choosing which entity kinds to list and collects the resulting entries as maps
 * keyed "id" and "name". By default only non-system entities are requested, and both flags can be
 * changed before the context is handled.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetMainEntityDropdownList extends BaseSystemActionContext {

    private static final String ELEMENT_NAME = "name";
    private static final String ELEMENT_ID = "id";

    /**
     * System entities start excluded and non-system entities start included; setting both to false
     * leaves neither kind requested.
     */
    private boolean needSystemEntity = false ;

    private boolean needNonSystemEntity = true ;

    private final List<Map<String, String>> dropdownList = new ArrayList<>();

    public boolean isNeedSystemEntity() {
	return needSystemEntity;
    }

    public void setNeedSystemEntity(boolean needSystemEntity) {
	this.needSystemEntity = needSystemEntity;
    }

    public boolean isNeedNonSystemEntity() {
	return needNonSystemEntity;
    }

    public void setNeedNonSystemEntity(boolean needNonSystemEntity) {
	this.needNonSystemEntity = needNonSystemEntity;
    }

    public List<Map<String, String>> getDropdownList() {
	// Returns a shallow copy, so changes to the returned list do not reach this context.
	return new ArrayList<>(this.dropdownList);
    }

    public void addDropdownElement(String id, String name) {
	Map<String, String> element = new HashMap<>();
	element.put(ELEMENT_ID, id);
	element.put(ELEMENT_NAME, name);
	this.dropdownList.add(element);
    }

}
