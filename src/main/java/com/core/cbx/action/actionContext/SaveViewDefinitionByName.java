/*
 * Carries a view definition and the name to save it under, plus an overwrite flag that starts
 * false. The two result constants are the outcome values: success, or show an overwrite warning.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.view.entity.ViewDefinition;

public class SaveViewDefinitionByName extends BaseActionContext {

	private final ViewDefinition viewDefinition;
	private final String name;
	private boolean isOverWrite = false;

	public static String RESULT_SUCCESS = "SUCCESS";
	public static String RESULT_SHOW_OVERWRITE_WARNING = "RESULT_SHOW_OVERWRITE_WARNING";

	/**
	 * Reads viewDefinition.getName() for the base context before storing anything, so a null view
	 * definition fails here with a NullPointerException.
	 */
	public SaveViewDefinitionByName(ViewDefinition viewDefinition, String name) {
		super("view", viewDefinition.getName(), 1);
		this.viewDefinition = viewDefinition;
		this.name = name;
	}

	public ViewDefinition getViewDefinition() {
		return viewDefinition;
	}

	public String getName() {
		return name;
	}

	public boolean isOverWrite() {
		return isOverWrite;
	}

	public void setOverWrite(boolean isOverWrite) {
		this.isOverWrite = isOverWrite;
	}

	/**
	 * Returns null, so this action supplies no reference info.
	 */
	@Override
	public ReferenceInfo getReferenceInfo() {
		return null;
	}
}
