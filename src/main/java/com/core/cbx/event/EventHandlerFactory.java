/*
 * Maps the event type codes 1 to 4 to one shared handler instance each, built together with the
 * singleton. getEventHandler returns null for any other code, including null. The codes must match
 * those EventDispatcher puts on events.
 */
package com.core.cbx.event;

import java.util.HashMap;
import java.util.Map;

public final class EventHandlerFactory {

	private static final Long EVENT_TYPE_ACTION = 1L;	
	private static final Long EVENT_TYPE_FIELD_CHANGES = 2L;	
	private static final Long EVENT_TYPE_APPROVAL = 3L;	
	private static final Long EVENT_TYPE_CPM = 4L;	

	private static EventHandlerFactory instance;
	/**
	 * Built once, when the instance is constructed, so every lookup returns the same handler
	 * object for a given type.
	 */
	private final Map<Long, EventHandler> eventHandlerMap = initEventHandlerMap();
	

	private EventHandlerFactory() {

	}
	
	private Map<Long, EventHandler> initEventHandlerMap() {
		Map<Long, EventHandler> result = new HashMap<Long, EventHandler>();
		
		result.put(EVENT_TYPE_ACTION, new ActionEventHandler());
		result.put(EVENT_TYPE_FIELD_CHANGES, new FieldChangesEventHandler());
		result.put(EVENT_TYPE_APPROVAL, new ApprovalChangesEventHandler());
		result.put(EVENT_TYPE_CPM, new CpmChangesEventHandler());
		
		return result;
	}
	
	/**
	 * The instance is created on the first lookup and reused afterwards.
	 */
	private static EventHandlerFactory getInstance() {
		if (instance == null){
			instance = new EventHandlerFactory();
		}
		return instance;
	}
	
	public static EventHandler getEventHandler(Long eventType) {
		return getInstance().eventHandlerMap.get(eventType);
	}


}
