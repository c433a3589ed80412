/*
 * Contract for processing one dispatched event entity; EventHandlerFactory holds one
 * implementation per event type.
 */
package com.core.cbx.event;

import com.core.cbx.data.entity.DynamicEntity;

public interface EventHandler {
	public void handle(DynamicEntity eventEntity);
}
