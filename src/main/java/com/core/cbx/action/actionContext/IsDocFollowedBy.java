/*
 * Carries the id of the document whose followers are checked, fixed at construction.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

public class IsDocFollowedBy extends BaseSystemActionContext {

    private final String docId;

    public IsDocFollowedBy (String docId) {
        this.docId = docId ;
    }

    public String getDocId() { 
	return this.docId ;
    }

}
