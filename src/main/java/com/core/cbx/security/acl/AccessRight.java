/*
 * Enumerates access rights as pairs of a type (1 action, 2 UI, 3 entity field, 4 data) and a level
 * within that type. get maps stored numbers back to constants, and compareTo orders two rights of
 * the same type by level.
 */
package com.core.cbx.security.acl;

import com.core.cbx.security.exception.AuthorizationException;

public enum AccessRight {
	ACTION_ALLOW(1, 1), 
	ACTION_DENY(1, 2),   	
	UI_EDITABLE(2, 1), 
	UI_READONLY(2, 2), 
	UI_HIDDEN(2, 3), 
	ENTITY_FIELD_ALLOW(3,1), 	
	ENTITY_FIELD_DENY(3,2),	
	DATA_DELETABLE(4,1), 
	DATA_EDITABLE(4,2), 
	DATA_READONLY(4,3), 		
	DATA_DENY(4,4), 
	UNKNOWN(99,99);
	
	private final int type;
	private final int level;
	
	private AccessRight(int type, int level) {
		this.type = type;
		this.level = level;
	}
	
	public int getType(){
		return this.type;
	}
	
	public int getLevel(){
		return this.level;
	}
	
	/**
	 * An unknown level within a known type falls back to that type's highest level, for example
	 * get(2, 7) returns UI_HIDDEN and get(4, 0) returns DATA_DENY; an unknown type such as 5
	 * returns UNKNOWN.
	 */
	public static AccessRight get(int type, int level){
		switch(type) {
		case 1:
			switch(level) {
    		case 1:
    			return ACTION_ALLOW;
        	case 2:
        		return ACTION_DENY;
    		}
			return ACTION_DENY;
		
		case 2:
			switch(level) {
    		case 1:
    			return UI_EDITABLE;
        	case 2:
        		return UI_READONLY;
    		case 3:    			
    			return UI_HIDDEN;
			}
			return UI_HIDDEN;
			
		case 3:
			switch(level) {
        	case 1:
        		return ENTITY_FIELD_ALLOW;
    		case 2:    			
    			return ENTITY_FIELD_DENY;
			}
			return ENTITY_FIELD_DENY;
		case 4:
			switch(level) {
        	case 1:
        		return DATA_DELETABLE;
    		case 2:    			
    			return DATA_EDITABLE;
    		case 3:    			
    			return DATA_READONLY;
    		case 4:    			
    			return DATA_DENY;
			}
				
			return DATA_DENY;		
		}
		
		return UNKNOWN;
	}
	
	/**
	 * Compares the levels of two access rights of the same type.
	 *
	 * @return
	 * 0: Equals
	 * -1: Base Access Right is lower
	 * 1: Base Access Right is higher
	 */
	public static int compareTo(AccessRight baseAccessRight, AccessRight compareAccessRight) throws AuthorizationException {
		// Throws AuthorizationException "000003" when the types differ; otherwise it compares raw
		// levels, so DATA_DELETABLE (1) against DATA_READONLY (3) gives -1, and UNKNOWN against
		// UNKNOWN gives 0.
		int baseType = baseAccessRight.type;
		int compareType = compareAccessRight.type;
		int compareResult = 0;
		
		if(baseType != compareType) {
			throw new AuthorizationException("000003", "Authorization exception, different type of access right can not be compared");
		}
		
		if(baseAccessRight.level < compareAccessRight.level) {
			compareResult = -1;
		}
		
		if(baseAccessRight.level > compareAccessRight.level) {
			compareResult = 1;
		}
		
		return compareResult;
	}
}
