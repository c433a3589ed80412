/*
 * Wraps a document with a final flag that is chosen at construction and read back through
 * isFollowDocEntity.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;
import com.core.cbx.data.entity.DynamicEntity;

public class FollowDoc extends BaseSystemActionContext {

    private final boolean isFollowDocEntity ;

    public FollowDoc(DynamicEntity doc, boolean isFollowDocEntity) {
	super(doc);
	this.isFollowDocEntity = isFollowDocEntity;
    }

    public boolean isFollowDocEntity() {
	return isFollowDocEntity;
    }
}
