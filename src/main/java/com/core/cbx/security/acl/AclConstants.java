/*
 * Shared string constants for ACL code: default role and group names, the any-condition and
 * wildcard markers, object type names, the system object id and a deprecated fixed condition id.
 */
package com.core.cbx.security.acl;

public interface AclConstants {    
    public static final String DEFAULT_ROLE_NAME = "$DEFAULT_ROLE";
    public static final String DEFAULT_GROUP_NAME = "$DEFAULT_GROUP";

    public static final String CONDITION_ANY = "$ANY";  
    public static final String ASTERISK      = "*";    
    
	public static final String OBJECT_TYPE_FORM = "form";
	public static final String OBJECT_TYPE_VIEW = "view";
	public static final String OBJECT_TYPE_SYSTEM = "system";
	public static final String OBJECT_TYPE_ENTITY = "entity";
	
    public static final String OBJECT_ID_SYSTEM = "system";
    
    // Deprecated Domain Object Constants
    @Deprecated
    public static final String CONDITION_ANY_ID = "ANY_0000000000000000000000000000";   
	
}
