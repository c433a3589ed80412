package com.core.cbx.data.constants;

/**
 * The keys of the Favorite entity. A class like RecentAccess, so that
 * com.core.cbx.system.constants.Favorite can re-export the constants.
 */
public class Favorite {

    /**
     * Protected rather than private so a subclass can extend this class and re-export its
     * constants; nothing here creates an instance.
     */
    protected Favorite() {
        // prevent instantiation
    }

    public static final String ENTITY_NAME_FAVORITE = "Favorite";

    public static final String CREATE_USER = "createUser";
    public static final String CREATE_USER_NAME = "createUserName";
    public static final String CREATED_ON = "createdOn";
    public static final String DOC_VERSION = "docVersion";
    public static final String LABEL = "label";
    public static final String NAVI_MODULE_ID = "naviModuleId";
    public static final String REF_ID = "refId";
    public static final String REF_MODULE_ID = "refModuleId";
    public static final String REMARKS = "remarks";
    public static final String SEQ = "seq";
    public static final String TYPE = "type";
}
