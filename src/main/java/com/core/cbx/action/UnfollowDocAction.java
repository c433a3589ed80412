/*
 * Unfollows the given document if it is currently followed, reporting 3 on success and 4 on
 * failure; a document that is not followed leaves the result unset.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.UnfollowDoc;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.follow.FollowThisModel;

public class UnfollowDocAction extends BaseAction<UnfollowDoc> {
	
	public static final String UNFOLLOW_SUCCESS = "3";
	public static final String UNFOLLOW_FAILE = "4";

	@Override
	public void process(UnfollowDoc actionContext) throws ActionException {
		
		try {
			String docId = actionContext.getDocId();
			if (FollowThisModel.isDocFollowedBy(docId)) {
				if (FollowThisModel.unfollowDoc(docId)) {
					actionContext.setResult("result",UNFOLLOW_SUCCESS);
				} else {
					actionContext.setResult("result",UNFOLLOW_FAILE);
				}
			}
		} catch (DataException e) {
			// Keeps the data exception's id and message in the action exception.
			throw new ActionException(e.getId(), e.getMessage(), e);
		}
	}
	


}
