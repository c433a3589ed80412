/*
 * Names one document id to unfollow, set once at construction.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

public class UnfollowDoc extends BaseSystemActionContext {
	
	private final String docId;

	public UnfollowDoc(String docId){
		this.docId = docId;
	}
	
	public String getDocId(){
		return docId;
	}
}
