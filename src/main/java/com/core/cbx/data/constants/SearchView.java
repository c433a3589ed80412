/*
 * Holds String constants for two entities, search columns and search view definitions, and their
 * field keys. It is a class rather than an interface, so no type can take these constants on by
 * implementing it. Callers must always qualify them or import them statically.
 */
package com.core.cbx.data.constants;

/**
 * Unlike the interface-based holders in this package, it has no nested status types and no
 * MODULE_ID.
 */
public class SearchView {
	public static final String ENTITY_NAME_SEARCH_COLUMN = "SearchColumn";
	public static final String ENTITY_NAME_SEARCH_VIEW_DEFINITION = "SearchViewDefinition";
	public static final String ALIGNMENT = "alignment";
	public static final String ALLOW_SIMPLE_SEARCH = "allowSimpleSearch";
	public static final String COLUMN_SEQ = "columnSeq";
	public static final String COLUMN_WIDTH = "columnWidth";
	public static final String COLUMNS = "columns";
	public static final String CREATE_USER = "createUser";
	public static final String CREATED_ON = "createdOn";
	public static final String DATA_FORMAT = "dataFormat";
	public static final String DESCRIPTION = "description";
	public static final String ENTITY_VERSION = "entityVersion";
	public static final String ID = "id";
	public static final String LABEL = "label";
	public static final String OPTIONS = "options";
	public static final String PARENT_ID = "parentId";
	public static final String REVISION = "revision";
	public static final String SEARCH_CRITERION = "searchCriterion";
	public static final String SEARCH_NAME = "searchName";
	public static final String SORTABLE = "sortable";
	public static final String SORTINGS = "sortings";
	public static final String TITLE = "title";
	public static final String UPDATE_USER = "updateUser";
	public static final String UPDATED_ON = "updatedOn";
	public static final String USER_ID = "userId";
	public static final String VERSION = "version";
	public static final String VIEW_COLUMN_ID = "viewColumnId";
	public static final String VIEW_ID = "viewId";
	
	/**
	 * The protected constructor stops code outside this package from creating instances except
	 * through a subclass. The class holds only static constants, so no instance is ever needed to
	 * read them.
	 */
	protected SearchView() {
		super();
	}
}
