/*
 * Loads saved view and advanced-search definitions from the dynamic entity store and wraps them in
 * ViewDefinition or AdvancedSearchDefinition objects. Before a view is wrapped, each placeholder
 * column of type "CustomFields" is replaced by generated columns, one per enabled custom field
 * item of the entity the placeholder names (two for Codelist items), and all kept columns are
 * renumbered from 1. View lookups by name go through ViewDefinitionCacheManager first and fall
 * back to a query on name and create user, storing the result in the cache. resetViewEntityToNew
 * strips identity and audit values so a loaded view can be saved again as a new record.
 */
package com.core.cbx.view;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.CustomFieldDefManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.resource.service.LabelManager;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.view.entity.AdvancedSearchDefinition;
import com.core.cbx.view.entity.ViewDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public final class ViewModel
{
	public static final String OPTION_PAGE_SIZE = "PAGE_SIZE";
	public static final String OPTION_SHOW_ROWNUM = "SHOW_ROWNUM";
	public static final String OPTION_SELECTION_MODE = "SELECTION_MODE";
	public static final String OPTION_SHOW_THUMBNAIL = "SHOW_THUMBNAIL";
	public static final String OPTION_FREEZE_COLUMN_INDEX = "FREEZE_COLUMN_INDEX";
	/**
	 * createUser value under which system views are stored; the one-argument
	 * getViewDefinitionByName and getSystemViewEntityByName both look views up with it.
	 */
	public static final String SYSTEM_ID = "DUMMY_SYSTEM_ID";
	public static final String OPTION_BASE_CRITERION = "BASE_CRITERION";
	public static final String OPTION_VALUE_ALL = "all";
	public static final String OPTION_LATEST_VERSION = "LATEST_VERSION";

	private static final String CUSTOM_FIELDS_STATUS_ENABLED = "enabled";
	/**
	 * Marks a placeholder column. In such a column, fieldId holds the entity name whose custom
	 * fields are expanded and mappedField holds the table alias used in the generated mapped
	 * fields.
	 */
	private static final String CUSTOM_FIELDS_COLUMN_TYPE = "CustomFields";
	private static final String CUSTOM_FIELDS_DEFAULT_ALIGNMENT = "left";
	private static final String CUSTOM_FIELDS_DEFAULT_WIDTH = "";
	/**
	 * Built from the placeholder's columnSeq and the item's fieldId, e.g. columnSeq 20 and fieldId
	 * "cf1" give "CF_20_cf1".
	 */
	private static final String CUSTOM_FIELDS_ID_PATTERN = "CF_%1$s_%2$s";

	private static final String CUSTOM_FIELD_TYPE_DATE = "Date";
	private static final String CUSTOM_FIELD_TYPE_DECIMAL = "Decimal";
	private static final String CUSTOM_FIELD_TYPE_NUMBER = "Number";
	private static final String CUSTOM_FIELD_TYPE_HCL_GROUP = "HclGroup";
	private static final String CUSTOM_FIELD_TYPE_CODELIST = "Codelist";
	/**
	 * Internal type for the extra name column of a Codelist item; it is set in code, not read from
	 * a custom field item.
	 */
	private static final String CUSTOM_FIELD_TYPE_CODELIST_NAME = "_CodelistName";

	private static final String VIEW_COLUMN_TYPE_DATE = "Date";
	private static final String VIEW_COLUMN_TYPE_DECIMAL = "Decimal";
	private static final String VIEW_COLUMN_TYPE_NUMBER = "Number";
	private static final String VIEW_COLUMN_TYPE_TEXT = "Text";

	private static final String CUSTOM_FIELD_VIEW_COLUMN_CODELIST_NAME_SUFFIX = "_NAME";
	private static final String CUSTOM_FIELD_VIEW_COLUMN_HCL_SUFFIX = "_FULL_LINEAGE";
	private static final String CUSTOM_FIELD_VIEW_FIELD_ID_CODELIST_NAME_SUFFIX = "Name";

	private static final CNTLogger LOGGER = LogFactory.getLogger(ViewModel.class);

	private ViewModel()
	{
		// Private constructor to prevent instantiation from other class.
	}

	/**
	 * Returns null when no view has the id; a DataException during the load reaches the caller as
	 * an ActionException with code "010017".
	 */
	public static ViewDefinition getViewDefinitionById(final String id) throws ActionException
	{
		DynamicEntity viewEnt = getViewEntityById(id);

		if (viewEnt == null)
		{
			return null;
		}

		// Rewrites the loaded entity's "columns" in place, so it must run before the
		// ViewDefinition is built for the definition to see the expanded columns.
		replaceCustomFieldsColumnPlaceHolder(viewEnt);

		return new ViewDefinition(viewEnt);
	}

	/**
	 * This method is used to get Custom Field column definitions for the given view's base view.
	 * 
	 * @param viewId - this is the view Id of which we want to get the custom field column definition.
	 * @return - the list of ViewColumns that are Custom Fields.
	 * @throws DataException - this is thrown when we encounter any issues in querying the base view.
	 */
	public static List<DynamicEntity> getCustomFieldColumnDefinitions(final String viewId) throws DataException
	{
		// Collects the raw placeholder columns of the root view, not the expanded ones; the list
		// is empty when the view is not found or has no placeholder.
		final List<DynamicEntity> results = new ArrayList<>();

		final DynamicEntity viewEnt = findBaseViewEntity(viewId);

		if (viewEnt != null)
		{
			final Collection<DynamicEntity> columns = viewEnt.getEntityCollection("columns");

			if (CollectionUtils.isNotEmpty(columns))
			{
				for (final DynamicEntity column : columns)
				{
					if (StringUtils.equals(column.getString("columnType"), CUSTOM_FIELDS_COLUMN_TYPE))
					{
						results.add(column);
					}
				}
			}
		}
		else
		{
			LOGGER.warn("getCustomFieldColumnDefinitions()", "Not found view definition by ID: " + viewId);
		}

		return results;
	}

	/**
	 * Walks baseViewId links until a view has a blank baseViewId and returns that view; returns
	 * null if the start view or any view on the chain cannot be loaded.
	 */
	private static DynamicEntity findBaseViewEntity(final String viewId) throws DataException
	{
		DynamicEntity viewEnt = DynamicEntityModel.getFullEntity("View", viewId);

		// Follow the base view chain up to the root view
		while (viewEnt != null && StringUtils.isNotBlank(viewEnt.getString("baseViewId")))
		{
			viewEnt = DynamicEntityModel.getFullEntity("View",
					viewEnt.getString("baseViewId"));
		}

		return viewEnt;
	}

	/**
	 * DataException is logged and swallowed, so the view is still returned; in that case "columns"
	 * keeps its old collection, though columnSeq of normal columns handled before the failure may
	 * already be renumbered.
	 */
	private static void replaceCustomFieldsColumnPlaceHolder(final DynamicEntity viewEnt)
	{
		try
		{
			final Collection<DynamicEntity> columns = viewEnt.getEntityCollection("columns");

			if (CollectionUtils.isEmpty(columns))
			{
				return;
			}

			// Sorts a copy by columnSeq so output order follows the configured sequence; columns
			// without a sequence come first.
			final List<DynamicEntity> sortColumns = new ArrayList<>(columns);
			Collections.sort(sortColumns, new ColumnSeqComparator());
			final List<DynamicEntity> newColumns = new ArrayList<>();

			// Next sequence number to hand out. Example: normal column at 10, placeholder at 20
			// with one Codelist item, normal column at 30 become 1, then 2 and 3 for the code and
			// name columns, then 4.
			int newColumnLineNo = 1;

			for (final DynamicEntity column : sortColumns)
			{
				if (!StringUtils.equals(column.getString("columnType"), CUSTOM_FIELDS_COLUMN_TYPE))
				{
					// Overwrites the sequence on the original column entity, not on a copy.
					column.putValue("columnSeq", newColumnLineNo++);
					LOGGER.debug("Normal Field: fieldId=" + column.get("fieldId") + ", columnSeq="
							+ column.get("columnSeq"));
					newColumns.add(column);
				}
				else
				{
					// The placeholder itself is never added to newColumns, so it disappears in
					// every branch, including when its definitions cannot be found.
					final String entityName = column.getString("fieldId");
					String entityTableAlias = column.getString("mappedField");

					// Get Custom Field definition by entityName
					final DynamicEntity customFieldDef = CustomFieldDefManager.getCustomFieldDef(
							AuthenticationUtil.getUserWorkingDomainId(), entityName);

					if (customFieldDef == null)
					{
						LOGGER.warn("WARN", "Cannot find the corresponding entity for the custom field columns with entity name = "
								+ entityName + " and status = '" + CUSTOM_FIELDS_STATUS_ENABLED + "'");
					}
					else
					{
						final EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);

						if (entityDef == null)
						{
							LOGGER.warn("WARN",
									"Cannot find the corresponding entity definition for custom column, entity=" + entityName);
						}
						else
						{
							// With a custom table the alias gets an underscore appended, e.g.
							// alias "t" becomes "t_" in every mapped field built below.
							if (StringUtils.isNotBlank(entityDef.getCustomTableName()))
							{
								entityTableAlias += "_";
							}

							final Collection<DynamicEntity> customFieldDefItems = customFieldDef
									.getEntityCollection("custFieldDefItem");

							if (CollectionUtils.isEmpty(customFieldDefItems))
							{
								LOGGER.info("No custom field definition items for entity: " + entityName);
							}
							else
							{
								for (final DynamicEntity item : customFieldDefItems)
								{
									final String customFieldId = item.getString("fieldId");

									// An item whose enabled value is missing counts as disabled
									// and produces no column.
									if (!item.getBoolean("enabled", Boolean.FALSE))
									{
										LOGGER.debug("Custom field is disabled. Entity = " + entityName + ", field: " + customFieldId);
									}
									else
									{
										final FieldDefinition fieldDefinition = entityDef.getFieldDefinition(customFieldId);
										if (fieldDefinition == null)
										{
											LOGGER.debug("Cannot find the corresponding field definition for Custom field."
													+ " Entity = " + entityName + ", field: " + customFieldId);
										}
										else
										{
											// Columns are numbered from the current counter, which
											// is then advanced by the number returned (1, or 2 for
											// Codelist) so the next column follows on.
											final List<DynamicEntity> customFieldColumns = createCustomFieldViewColumns(entityTableAlias,
													newColumnLineNo, column, item, fieldDefinition);
											newColumns.addAll(customFieldColumns);
											newColumnLineNo += customFieldColumns.size();
										}
									}
								}
							}
						}
					}
				}
			}

			// Replaces the column collection with the rebuilt list: normal columns plus generated
			// ones, in sorted order.
			viewEnt.putValue("columns", newColumns);
		}
		catch (final DataException e)
		{
			LOGGER.warn("WARN", "Cannot replace the custom field column place holder", e);
		}
	}

	/**
	 * Orders columns by columnSeq; a null sequence sorts before any number and two nulls compare
	 * equal.
	 */
	private static class ColumnSeqComparator implements Comparator<DynamicEntity>
	{
		@Override
		public int compare(final DynamicEntity column1, final DynamicEntity column2)
		{
			final Long one = column1.getLong("columnSeq");
			final Long two = column2.getLong("columnSeq");

			if (one == null && two == null)
			{
				return 0;
			}

			// True when exactly one of the two sequences is null.
			if (one == null ^ two == null)
			{
				return one == null ? -1 : 1;
			}

			return one.compareTo(two);
		}
	}

	/**
	 * Builds the column for the item's own fieldType at newColumnLineNo; a Codelist item gets a
	 * second column of the internal name type at newColumnLineNo + 1.
	 */
	private static List<DynamicEntity> createCustomFieldViewColumns(final String entityTableAlias, final int newColumnLineNo,
			final DynamicEntity placeHolderColumn, final DynamicEntity custFieldDefItemEnt,
			final FieldDefinition custFieldDefinition) throws DataException
	{
		List<DynamicEntity> customFieldColumns = new ArrayList<DynamicEntity>();

		String customFieldType = custFieldDefItemEnt.getString("fieldType");

		int seqNo = newColumnLineNo;
		DynamicEntity viewColumn = ViewModel.createCustomFieldViewColumnEntity(customFieldType, entityTableAlias, seqNo,
				placeHolderColumn, custFieldDefItemEnt, custFieldDefinition);
		seqNo++;

		customFieldColumns.add(viewColumn);

		// Codelist fields get an extra column holding the code name
		if (StringUtils.equals(customFieldType, CUSTOM_FIELD_TYPE_CODELIST))
		{
			customFieldType = CUSTOM_FIELD_TYPE_CODELIST_NAME;
			viewColumn = ViewModel.createCustomFieldViewColumnEntity(customFieldType, entityTableAlias, seqNo, placeHolderColumn,
					custFieldDefItemEnt, custFieldDefinition);
			customFieldColumns.add(viewColumn);
		}

		return customFieldColumns;
	}

	/**
	 * Alignment and width come from the placeholder, defaulting to "left" and empty. Every
	 * generated column is hidden, sortable and allowed in simple search.
	 */
	private static DynamicEntity createCustomFieldViewColumnEntity(final String customFieldType, final String entityTableAlias,
			final int newColumnLineNo, final DynamicEntity placeHolderColumn, final DynamicEntity custFieldDefItemEnt,
			final FieldDefinition custFieldDefinition) throws DataException
	{
		String alignment = placeHolderColumn.getString("alignment", CUSTOM_FIELDS_DEFAULT_ALIGNMENT);
		String width = placeHolderColumn.getString("columnWidth", CUSTOM_FIELDS_DEFAULT_WIDTH);

		DynamicEntity newColumn = DynamicEntityModel.createDynamicEntity("ViewColumn");
		newColumn.putValue("fieldId",
				getViewColumFieldId(customFieldType, placeHolderColumn, custFieldDefItemEnt));
		newColumn.putValue("columnType", getViewColumnColumnType(customFieldType));
		newColumn.putValue("alignment", alignment);
		newColumn.putValue("sortable", true);
		newColumn.putValue("columnWidth", width);
		newColumn.putValue("columnSeq", newColumnLineNo);
		newColumn.putValue("visible", false);
		newColumn.putValue("allowSimpleSearch", true);
		newColumn.putValue("mappedField",
				getViewColumMappedField(customFieldType, entityTableAlias, custFieldDefinition));
		newColumn.putValue("label", getViewColumnLabel(customFieldType, custFieldDefItemEnt));

		LOGGER.debug("Adding custom field: fieldId=" + newColumn.get("fieldId") + ", columnSeq="
				+ newColumn.get("columnSeq"));

		return newColumn;
	}

	private static String getViewColumnLabel(final String customFieldType, final DynamicEntity custFieldDefItemEnt)
	{
		// Only the Codelist code column gets a suffix. A label starting with "lbl." is extended
		// into another label key; any other label has the localized text of
		// "lbl.common.view.code_column" for the current user's locale appended. The name column
		// keeps the plain label.
		String label = custFieldDefItemEnt.getString("fieldLabel");

		if (StringUtils.equals(customFieldType, CUSTOM_FIELD_TYPE_CODELIST))
		{
			if (StringUtils.startsWith(label, "lbl."))
			{
				label += ".view.code_column";
			}
			else
			{
				label += LabelManager.getInstance().getLabel("lbl.common.view.code_column",
						AuthenticationUtil.getUser().getCurrentLocale());
			}
		}

		return label;
	}

	private static String getViewColumFieldId(final String customFieldType, final DynamicEntity placeHolderColumn,
			final DynamicEntity custFieldDefItemEnt)
	{
		// Uses the placeholder's configured columnSeq, which the expansion never overwrites, so
		// ids stay the same when other columns move. Example: "CF_20_cf1" for the code column and
		// "CF_20_cf1Name" for its name column.
		final String fieldId = String.format(CUSTOM_FIELDS_ID_PATTERN,
				placeHolderColumn.getLong("columnSeq"),
				custFieldDefItemEnt.getString("fieldId"));

		if (StringUtils.equals(customFieldType, CUSTOM_FIELD_TYPE_CODELIST_NAME))
		{
			return fieldId + CUSTOM_FIELD_VIEW_FIELD_ID_CODELIST_NAME_SUFFIX;
		}

		return fieldId;
	}

	private static String getViewColumMappedField(final String customFieldTpye, final String entityTableAlias,
			final FieldDefinition custFieldDefinition)
	{
		// Mapped field is alias, a dot, then the field's column name, e.g. "t_.COL1".
		final String columnName = custFieldDefinition.getColumnName();

		// HclGroup drops the last three characters of the column name, so the name must have at
		// least three characters: "HCL1_ID" with alias "t_" gives "t_.HCL1_FULL_LINEAGE".
		if (StringUtils.equals(customFieldTpye, CUSTOM_FIELD_TYPE_HCL_GROUP))
		{
			return entityTableAlias + "." + (columnName.substring(0, columnName.length() - 3)) + CUSTOM_FIELD_VIEW_COLUMN_HCL_SUFFIX;
		}
		else if (StringUtils.equals(customFieldTpye, CUSTOM_FIELD_TYPE_CODELIST_NAME))
		{
			// Name column of a Codelist item, e.g. "t_.COL1_NAME".
			return entityTableAlias + "." + columnName + CUSTOM_FIELD_VIEW_COLUMN_CODELIST_NAME_SUFFIX;
		}

		return entityTableAlias + "." + columnName;
	}

	private static String getViewColumnColumnType(final String customFieldType)
	{
		// Number, Decimal and Date keep their type; Codelist, HclGroup, the internal name type and
		// any other value become Text.
		if (StringUtils.equals(customFieldType, CUSTOM_FIELD_TYPE_NUMBER))
		{
			return VIEW_COLUMN_TYPE_NUMBER;
		}
		else if (StringUtils.equals(customFieldType, CUSTOM_FIELD_TYPE_DECIMAL))
		{
			return VIEW_COLUMN_TYPE_DECIMAL;
		}
		else if (StringUtils.equals(customFieldType, CUSTOM_FIELD_TYPE_DATE))
		{
			return VIEW_COLUMN_TYPE_DATE;
		}

		return VIEW_COLUMN_TYPE_TEXT;
	}

	/**
	 * Looks up the system copy of the view, stored under SYSTEM_ID.
	 */
	public static ViewDefinition getViewDefinitionByName(final String name) throws ActionException
	{
		return ViewModel.getViewDefinitionByName(name, SYSTEM_ID);
	}

	public static ViewDefinition getViewDefinitionByName(final String name, final String userId) throws ActionException
	{
		DynamicEntity viewEnt = getViewEntityByName(name, userId);

		if (viewEnt == null)
		{
			return null;
		}

		replaceCustomFieldsColumnPlaceHolder(viewEnt);

		return new ViewDefinition(viewEnt);
	}

	/**
	 * Loads by id with the latest View entity definition; no cache is used here.
	 */
	protected static DynamicEntity getViewEntityById(final String id) throws ActionException
	{
		DynamicEntity viewEnt = null;

		try
		{
			EntityDefinition viewDef = EntityDefManager.getLatestEntityDefinition("View");

			viewEnt = DynamicEntityModel.getFullEntity(viewDef.getEntityName(), id);
		}
		catch (DataException e)
		{
			throw new ActionException("010017", "Failed to get the View Entity", e);
		}

		return viewEnt;
	}

	protected static DynamicEntity getViewEntityByName(final String name, final String userId) throws ActionException
	{
		DynamicEntity viewEnt = null;
		// A null from the cache is treated as a miss and triggers a database query.
		viewEnt = ViewDefinitionCacheManager.getViewEntityByName(name, userId);

		try
		{
			if (viewEnt == null)
			{
				EntityDefinition viewDef = EntityDefManager.getLatestEntityDefinition("View");

				Criterion criterion = new Criterion(viewDef.getEntityName(), viewDef.getEntityVersion());

				criterion.addRestriction(Restriction.eq("name", name));
				// A view is matched by both name and creating user, so each user can have a view
				// with the same name.
				criterion.addRestriction(Restriction.eq("createUser", userId));
				viewEnt = DynamicEntityModel.findUniqueBy(criterion, true);

				// The result is stored even when null; as a cached null counts as a miss above, a
				// name that does not exist is queried again on every call.
				ViewDefinitionCacheManager.putViewEntity(name, userId, viewEnt);

				LOGGER.debug("ViewModel.getViewEntityByName(): Get View Entity By Name From DB:" + name);
			}
			else
			{
				LOGGER.debug("ViewModel.getViewEntityByName(): Get View Entity By Name From Cache:" + name);
			}
		}
		catch (DataException e)
		{
			throw new ActionException("010017", "Failed to get the View Entity", e);
		}

		return viewEnt;
	}

	public static DynamicEntity getSystemViewEntityByName(final String viewName) throws ActionException
	{
		return ViewModel.getViewEntityByName(viewName, ViewModel.SYSTEM_ID);
	}

	/**
	 * Unlike views, advanced searches get no placeholder expansion and no caching; failures use
	 * code "010018".
	 */
	public static AdvancedSearchDefinition getAdvancedSearchDefinitionById(final String id) throws ActionException
	{
		DynamicEntity advancedSearchEnt = getAdvancedSearchEntityById(id);

		if (advancedSearchEnt == null)
		{
			return null;
		}

		return new AdvancedSearchDefinition(advancedSearchEnt);
	}

	public static AdvancedSearchDefinition getAdvancedSearchDefinitionByName(final String name) throws ActionException
	{
		DynamicEntity advancedSearchEnt = getAdvancedSearchEntityByName(name);

		if (advancedSearchEnt == null)
		{
			return null;
		}

		return new AdvancedSearchDefinition(advancedSearchEnt);
	}

	protected static DynamicEntity getAdvancedSearchEntityById(final String id) throws ActionException
	{
		DynamicEntity advancedSearchEnt = null;

		try
		{
			EntityDefinition advancedSearchDef = EntityDefManager.getLatestEntityDefinition("AdvancedSearch");

			advancedSearchEnt = DynamicEntityModel.getFullEntity(advancedSearchDef.getEntityName(), id);
		}
		catch (DataException e)
		{
			throw new ActionException("010018", "Failed to get the AdvancedSearch Entity", e);
		}

		return advancedSearchEnt;
	}

	/**
	 * Matches on name only, with no user restriction.
	 */
	protected static DynamicEntity getAdvancedSearchEntityByName(final String name) throws ActionException
	{
		DynamicEntity advancedSearchEnt = null;

		try
		{
			EntityDefinition advancedSearchDef = EntityDefManager.getLatestEntityDefinition("AdvancedSearch");

			Criterion criterion = new Criterion(advancedSearchDef.getEntityName(), advancedSearchDef.getEntityVersion());

			criterion.addRestriction(Restriction.eq("name", name));

			advancedSearchEnt = DynamicEntityModel.findUniqueBy(criterion, true);
		}
		catch (DataException e)
		{
			throw new ActionException("010018", "Failed to get the AdvancedSearch Entity", e);
		}

		return advancedSearchEnt;
	}

	/**
	 * Mutates and returns the same entity. Id, revision and create audit values are cleared and
	 * the entity is marked new and initiated so it saves as a new record.
	 */
	public static DynamicEntity resetViewEntityToNew(final DynamicEntity viewEntity)
	{
		viewEntity.setId(null);
		viewEntity.setNewEnity();
		viewEntity.setInitiated();
		viewEntity.putValue("revision", null);
		viewEntity.putValue("createUser", null);
		viewEntity.putValue("createdOn", null);

		// Each child value is cast to a List; a null or empty value is skipped by resetEntityList.
		resetEntityList((List<DynamicEntity>) viewEntity.get("columns"));
		resetEntityList((List<DynamicEntity>) viewEntity.get("sortings"));
		resetEntityList((List<DynamicEntity>) viewEntity.get("actions"));
		resetEntityList((List<DynamicEntity>) viewEntity.get("options"));

		return viewEntity;
	}

	/**
	 * Child entities keep their other values; only id and revision are cleared, and each child is
	 * marked new and initiated like its parent.
	 */
	private static void resetEntityList(final List<DynamicEntity> entList)
	{
		if (CollectionUtils.isNotEmpty(entList))
		{
			for (final DynamicEntity ent : entList)
			{
				ent.setId(null);
				ent.setNewEnity();
				ent.setInitiated();
				ent.putValue("revision", null);
			}
		}
	}
}
