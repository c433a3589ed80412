/*
 * Carries a view and per-field sorting settings (field ids, sorting types and sequence numbers)
 * under fixed system base values, with no reference info.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.view.entity.ViewDefinition;

public class UpdateSorting extends BaseActionContext {

	private final ViewDefinition view;
	private final String[] fieldId;
	private final String[] sortingType;
	private final long[] sortingSeq;
	
	/**
	 * Not read anywhere within this class.
	 */
	public static String DEFAULT_SORTINGOPTION = "blankLast";
	
	/**
	 * Keeps the three arrays as given, without copying, so changes the caller makes afterwards
	 * show through the getters. Nothing here checks that the array lengths match.
	 */
	public UpdateSorting(ViewDefinition view, String [] fieldId, String[] sortingType, long[] sortingSeq) {
		super("system", "system", 1);
		this.view = view;
		this.fieldId = fieldId;
		this.sortingType = sortingType;
		this.sortingSeq = sortingSeq;
	}

	@Override
	public ReferenceInfo getReferenceInfo() {
	    return null;
	}
	
	public ViewDefinition getView(){
		return this.view;
	}
	
	public String[] getFieldId(){
		return this.fieldId;
	}
	
	public String[] getSortingType(){
		return this.sortingType;
	}
	
	public long[] getSortingSeq(){
		return this.sortingSeq;
	}
}
