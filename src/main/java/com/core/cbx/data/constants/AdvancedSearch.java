package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * AdvancedSearch entity.
 * 
 */
public interface AdvancedSearch
{
    /*
     * Entity Names:
     * - ENTITY_NAME_<entity name in Java format, break using underscore>
     * - ENTITY_TYPE_<db column name of type, Java format> (if the entity does
     * not have a type definition, please ignore this block)
     */
    /** ADVANCED_SEARCH entity name. */
    public static final String ENTITY_NAME_ADVANCED_SEARCH = "AdvancedSearch";
    /** ADVANCED_SEARCH_COLUMN entity name. */
    public static final String ENTITY_NAME_ADVANCED_SEARCH_COLUMN = "AdvancedSearchColumn";
    /** ADVANCED_SEARCH_HISTORY entity name. */
    public static final String ENTITY_NAME_ADVANCED_SEARCH_HISTORY = "AdvancedSearchHistory";
    /*
     * Field Names:
     * all the field which is defined in entity schema file, as
     * <field name in Java format>
     * Field Names of Entity ADVANCED_SEARCH.
     */
    /** advanced_search_id db column Java name. */
    public static final String ADVANCED_SEARCH_ID = "advancedSearchId";
    /** column_ratio db column Java name. */
    public static final String COLUMN_RATIO = "columnRatio";
    /** columns db column Java name. */
    public static final String COLUMNS = "columns";
    /** create_user db column Java name. */
    public static final String CREATE_USER = "createUser";
    /** created_on db column Java name. */
    public static final String CREATED_ON = "createdOn";
    /** description db column Java name. */
    public static final String DESCRIPTION = "description";
    /** doc_revision db column Java name. */
    public static final String DOC_REVISION = "docRevision";
    /** doc_status db column Java name. */
    public static final String DOC_STATUS = "docStatus";
    /** doc_version db column Java name. */
    public static final String DOC_VERSION = "docVersion";
    /** domain_id db column Java name. */
    public static final String DOMAIN_ID = "domainId";
    /** editing_status db column Java name. */
    public static final String EDITING_STATUS = "editingStatus";
    /** entity_version db column Java name. */
    public static final String ENTITY_VERSION = "entityVersion";
    /** field_id db column Java name. */
    public static final String FIELD_ID = "fieldId";
    /** field_seq db column Java name. */
    public static final String FIELD_SEQ = "fieldSeq";
    /** field_type db column Java name. */
    public static final String FIELD_TYPE = "fieldType";
    /** format db column Java name. */
    public static final String FORMAT = "format";
    /** id db column Java name. */
    public static final String ID = "id";
    /** internal_seq_no db column Java name. */
    public static final String INTERNAL_SEQ_NO = "internalSeqNo";
    /** is_latest db column Java name. */
    public static final String IS_LATEST = "isLatest";
    /** item_entity_name db column Java name. */
    public static final String ITEM_ENTITY_NAME = "itemEntityName";
    /** item_id db column Java name. */
    public static final String ITEM_ID = "itemId";
    /** item_revision db column Java name. */
    public static final String ITEM_REVISION = "itemRevision";
    /** label db column Java name. */
    public static final String LABEL = "label";
    /** mapped_field db column Java name. */
    public static final String MAPPED_FIELD = "mappedField";
    /** name db column Java name. */
    public static final String NAME = "name";
    /** operation db column Java name. */
    public static final String OPERATION = "operation";
    /** parent_id db column Java name. */
    public static final String PARENT_ID = "parentId";
    /** path db column Java name. */
    public static final String PATH = "path";
    /** ref_no db column Java name. */
    public static final String REF_NO = "refNo";
    /** ref_value db column Java name. */
    public static final String REF_VALUE = "refValue";
    /** require_columns db column Java name. */
    public static final String REQUIRE_COLUMNS = "requireColumns";
    /** require_cpm db column Java name. */
    public static final String REQUIRE_CPM = "requireCpm";
    /** require_options db column Java name. */
    public static final String REQUIRE_OPTIONS = "requireOptions";
    /** require_sortings db column Java name. */
    public static final String REQUIRE_SORTINGS = "requireSortings";
    /** revision db column Java name. */
    public static final String REVISION = "revision";
    /** source_expression db column Java name. */
    public static final String SOURCE_EXPRESSION = "sourceExpression";
    /** source_type db column Java name. */
    public static final String SOURCE_TYPE = "sourceType";
    /** status db column Java name. */
    public static final String STATUS = "status";
    /** title db column Java name. */
    public static final String TITLE = "title";
    /** type db column Java name. */
    public static final String TYPE = "type";
    /** update_user db column Java name. */
    public static final String UPDATE_USER = "updateUser";
    /** updated_on db column Java name. */
    public static final String UPDATED_ON = "updatedOn";
    /** value_after db column Java name. */
    public static final String VALUE_AFTER = "valueAfter";
    /** value_before db column Java name. */
    public static final String VALUE_BEFORE = "valueBefore";
    /** value_parser db column Java name. */
    public static final String VALUE_PARSER = "valueParser";
    /** version db column Java name. */
    public static final String VERSION = "version";
    /*
     * Module ID:
     * - MODULE_ID
     * Values of Module ID: 
     * - prefix of the entity names
     */
    /** module id. */
    public static final String MODULE_ID = "advancedSearch";

    /**
     * 
     * Values of Editing status.
     */
    interface EditingStatus extends EntityConstants.EditingStatus {
    }

    /** Values of Doc status. */
    interface DocStatus extends EntityConstants.DocStatus {
    }

    /** Values of Workflow status. */
    interface WorkflowStatus {
    }
}
