/*
 * Declares string constants, each a token starting with '#' or, for the last two, with '$'. The
 * class only holds these values, and its private constructor stops it from being instantiated.
 */
package com.core.cbx.data.search.entity;

public final class DynamicVariables {;

	public final static String OWNER_ORGID			= "#owner-orgid";
	
	public final static String USER_ID				= "#user-id";

	public final static String USER_SP				= "#user-sp";

	public final static String USER_TP				= "#user-tp";
	
	public final static String USER_ORGID			= "#user-orgid";

	public final static String USER_GROUP			= "#user-group";

	public final static String FORM_ACCESS_LIST		= "#form-access-list";
	
	public final static String PAGE_START			= "#page-start";
	
	public final static String PAGE_END				= "#page-end";

	public final static String CURRENT_DATETIME		= "#current-datetime";
	
	public final static String CURRENT_DATE			= "#current-date";
	
	public final static String EMPTY				= "#empty";
	
	public final static String FIELD_NAME			= "$DYNAMIC_FIELD_VIEW.FIELDNAME";
	
	public final static String FIELD_DISPLAY_LABEL	= "$DYNAMIC_FIELD_VIEW.DISPLAYLABEL";

	private DynamicVariables() {

	}

}
