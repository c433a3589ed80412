package com.core.cbx.action.constants;

/**
 * Category names that are looked up under KEY_SYSTEM_EXTERNAL_CATEGORY.
 */
public interface ExternalAccessConstants {
    
    String KEY_SYSTEM_EXTERNAL_CATEGORY = "system.external.category";
    
    String CATEGORY_CUSTS = "custs";
    
    String CATEGORY_FACTS = "facts";
    
    String CATEGORY_FORWARDERS = "forwarders";
    
    String CATEGORY_VENDORS = "vendors";
    
    /**
     * Master profile constants
     */
    interface Master {
        
        /* field id */
        String PROFILE_TYPE = "profileType";
        
        /** Normal Profile */
        long NORMAL_PROFILE = 0;
        /** External domain profile */
        long EXTERNAL_DOMAIN_PROFILE = 1;
        /** External domain updated profile */
        long EXTERNAL_DOMAIN_UPDATED_PROFILE = 2;
        
    }
    
}
