package com.core.cbx.security.acl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * UI ACL Object. Logic for UI is:
 * 1). There are two lists: Hidden List and ReadOnly List
 * 2). All fields in the Hidden List will be hidden and disabled;
 * 3). To a field not in the Hidden List but in the ReadOnly List will be disabled but display
 * 4). To a field not in the Hidden List and not in the ReadOnly List	will be enabled and display
 * @see AclObject
 */
public class UiAclObject implements AclObject {
	private static final String RESOURCE_ID_PREFIX="ui";
	private final List<String> readonlyList;
	private final List<String> hiddenList;

	/**
	 * Constructor of UiAclObject.
	 * @param readonlyList readOnlyList 
	 * @param hiddenList hidden List
	 */
	public UiAclObject(List<String> readonlyList,List<String> hiddenList) {
		// Both lists are reduced to their top-most entries, so a child listed under a listed
		// parent is dropped. Both constructor lists must be non-null.
		this.readonlyList=trim(readonlyList);
		this.hiddenList=trim(hiddenList);
	}
	
	/**
	 * Get Access Right from a UI resoruce.
	 * The rule is:
	 * 1). If the resource does not contain "ui", return UI_HIDDEN;
	 * 2). If the resource is in hidden list, return UI_HIDDEN;
	 * 3). Else if the resource is in readonly list return UI_READONLY;
	 * 4). Else if the resource is in "ui" return UI_EDITABLE;
	 * 5). Else check its parent node by invoking getAccessRight(parentNode);
	 * @param resourceId Resource
	 * @return AccessRight property of a resource.
	 */
	public AccessRight getAccessRight(String resourceId) {
		// This is a substring test, not a prefix test, so any id containing "ui" anywhere passes.
		// A null id is hidden.
		if (!StringUtils.contains(resourceId, RESOURCE_ID_PREFIX)) {
			return AccessRight.UI_HIDDEN;
		}
		if (hiddenList.contains(resourceId)) {
			return AccessRight.UI_HIDDEN;
		}
		if (readonlyList.contains(resourceId)) {
			return AccessRight.UI_READONLY;
		}
		// The root "ui" with no listing is editable. Any other unlisted id falls through to its
		// parent.
		if (StringUtils.equals("ui", resourceId)) {
			return AccessRight.UI_EDITABLE;
		}
		return getAccessRight(getParentNode(resourceId));
	}

	public List<String> getHiddenList() {
		return hiddenList;
	}

	public List<String> getReadonlyList() {
		return readonlyList;
	}

	/**
	 * Get the parent Resource Node of a UI resource.
	 * For example:
	 * "ui.application.abc.xyz" will return "ui.application.abc".
	 * @param resourceId Resource
	 * @return parent resource
	 */
	private String getParentNode(String resourceId) {
		String parent="";
		// The root is its own parent.
		if (StringUtils.equals("ui", resourceId)) return resourceId;
		int idx=StringUtils.lastIndexOf(resourceId, ".");
		parent=StringUtils.substring(resourceId, 0, idx);
		return parent;
	}

	/**
	 * Get The Level of a resource.
	 * It is the count of "." occurred in.
	 * @param element Element
	 * @return element level
	 */
	private int levelOf(String element) {
		return StringUtils.countMatches(element, ".");
	}

	/**
	 * sort element list.
	 * @param elementList elementList
	 * @return sortedlist.
	 */
	private List<String> sort(List<String> elementList) {
		// Returns a new list sorted by depth first (fewer dots first) and then alphabetically, so
		// ancestors come before their descendants.
		List<String> copiedList=new ArrayList<String>(elementList);
		Collections.copy(copiedList, elementList);
		Collections.sort(copiedList, new Comparator<String>(){

			public int compare(String o1, String o2) {
				// ObjectUtils.toString turns null into an empty string, which has level 0. A null
				// element is only reached in compareTo when the levels tie.
				if (levelOf(ObjectUtils.toString(o1))>levelOf(ObjectUtils.toString(o2))) return 1;
				if (levelOf(ObjectUtils.toString(o1))<levelOf(ObjectUtils.toString(o2))) return -1;
				return o1.compareTo(o2);
			}
			
		});
		return copiedList;
	}

	/**
	 * Check whether an element isSubElement of another element.
	 * Sub element must begin with parentElementName followed by ".".
	 * @param element Element
	 * @param parentElement Parent Element
	 * @return true/false
	 */
	private boolean isSubElement(String element, String parentElement) {
		if (StringUtils.isEmpty(element) || StringUtils.isEmpty(parentElement)) {
			return false;
		}
		// The trailing dot keeps "ui.ab" from counting as a child of "ui.a".
		return element.indexOf(parentElement + ".")==0;
	}

	/**
	 * Trim an element List.
	 * 
	 * @param elementList
	 *            elemetList
	 * @return trimed elementList
	 */
	private List<String> trim(List<String> elementList) {
		// Because the list is sorted shallow first, the first ancestor found is the shallowest
		// one. For example, [ui.a.b, ui.a, ui.c] becomes [ui.a, ui.c].
		List<String> copyElementList = new ArrayList<String>(elementList);
		Collections.copy(copyElementList, elementList);
		copyElementList = sort(copyElementList);
		List<String> resultList = new ArrayList<String>();
		for (String element1 : copyElementList) {
			String top = element1;
			for (String element2 : copyElementList) {
				if (isSubElement(top, element2)) {
					top = element2;
				}
			}
			// Several children of the same ancestor collapse into a single entry.
			if (!resultList.contains(top)) {
				resultList.add(top);
			}
		}
		return resultList;
	}
}
