/*
 * Callback run with an approval profile entity and an approval instance entity.
 */
package com.core.cbx.approval.handler;

import com.core.cbx.data.entity.DynamicEntity;

public interface ApprovalProfileEventHandler {
	public void execute(DynamicEntity approvalProfileEntity, DynamicEntity approvalInstanceEntity);
}
