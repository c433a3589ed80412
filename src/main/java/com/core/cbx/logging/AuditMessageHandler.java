/*
 * Callback that receives a built audit log for extra processing.
 */
package com.core.cbx.logging;

import com.core.cbx.data.entity.DynamicEntity;

public interface AuditMessageHandler {
    public void processAuditMessage(DynamicEntity auditLog);
}
