package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

/**
 * ActionMap entity.
 * 
 */
public interface ActionMap
{
    /*
     * Entity Names:
     * - ENTITY_NAME_<entity name in Java format, break using underscore>
     * - ENTITY_TYPE_<db column name of type, Java format> (if the entity does
     * not have a type definition, please ignore this block)
     */
    /** ACTION_MAP entity name. */
    public static final String ENTITY_NAME_ACTION_MAP = "ActionMap";
    /*
     * Field Names:
     * all the field which is defined in entity schema file, as
     * <field name in Java format>
     * Field Names of Entity ACTION_MAP.
     */
    /** access_object_id db column Java name. */
    public static final String ACCESS_OBJECT_ID = "accessObjectId";
    /** action_class db column Java name. */
    public static final String ACTION_CLASS = "actionClass";
    /** action_id db column Java name. */
    public static final String ACTION_ID = "actionId";
    /** create_user db column Java name. */
    public static final String CREATE_USER = "createUser";
    /** created_on db column Java name. */
    public static final String CREATED_ON = "createdOn";
    /** domain_id db column Java name. */
    public static final String DOMAIN_ID = "domainId";
    /** entity_version db column Java name. */
    public static final String ENTITY_VERSION = "entityVersion";
    /** id db column Java name. */
    public static final String ID = "id";
    /** internal_seq_no db column Java name. */
    public static final String INTERNAL_SEQ_NO = "internalSeqNo";
    /** ref_no db column Java name. */
    public static final String REF_NO = "refNo";
    /** revision db column Java name. */
    public static final String REVISION = "revision";
    /** update_user db column Java name. */
    public static final String UPDATE_USER = "updateUser";
    /** updated_on db column Java name. */
    public static final String UPDATED_ON = "updatedOn";
    /*
     * Module ID:
     * - MODULE_ID
     * Values of Module ID: 
     * - prefix of the entity names
     */
    /** module id. */
    public static final String MODULE_ID = "actionMap";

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
