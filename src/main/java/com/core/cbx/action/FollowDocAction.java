/*
 * Follows a document unless it is already followed. The context holds either the document itself,
 * whose id is used, or a follow entity that carries the id in its docId field. The matching
 * FollowThisModel call is then made, and "1" on success or "2" on failure is returned as "result".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.FollowDoc;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.follow.FollowThisModel;

/**
 * @see FollowDoc
 */
public class FollowDocAction extends BaseAction<FollowDoc> {
    public static final String FOLLOW_SUCCESS = "1";
    public static final String FOLLOW_FAILE = "2";

    @Override
    public void process(FollowDoc actionContext) throws ActionException {
        try {
            DynamicEntity doc = actionContext.getDoc();
            String docId = null;
            boolean isFollowDocEntity = actionContext.isFollowDocEntity();
            if (isFollowDocEntity) {
                docId = doc.getId();
            } else {
                docId = doc.getString("docId");
            }
            // When the document is already followed, no follow call is made and no result is set.
            if (!FollowThisModel.isDocFollowedBy(docId)) {
                boolean result = true;
                if (isFollowDocEntity) {
                    result = FollowThisModel.followDoc(doc);
                } else {
                    result = FollowThisModel.followByFollowEntity(doc);
                }
                if (result) {
                    actionContext.setResult("result", FOLLOW_SUCCESS);
                } else {
                    actionContext.setResult("result", FOLLOW_FAILE);
                }
            }
        } catch (DataException e) {
            // Data errors are rethrown with their own id and message.
            throw new ActionException(e.getId(), e.getMessage(), e);
        }
    }

}
