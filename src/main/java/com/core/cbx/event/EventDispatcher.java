/*
 * Builds event entities for action, field-change, approval and CPM-task changes, and turns each
 * into an "event" command sent through CommandProducer. Each dispatch method wraps its work in a
 * Runnable and puts it on a queue held per thread. Nothing runs until processQueue is called on
 * that same thread, which starts each queued Runnable in a new thread under the caller's
 * authentication. dispatchCpmChangesEventNow is the one path that runs at once on the caller's
 * thread. Each Runnable first asks hasListener whether any TriggerListener could match, and calls
 * dispatchEvent only when one exists.
 */
package com.core.cbx.event;

import com.core.cbx.action.ActionContext;
import com.core.cbx.command.entity.Command;
import com.core.cbx.command.producer.CommandProducer;
import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.transaction.TransactionManager;
import com.core.cbx.trigger.exception.TriggerActionException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.transaction.UserTransaction;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.security.concurrent.DelegatingSecurityContextRunnable;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public final class EventDispatcher {

	/**
	 * These type codes must agree with the keys in EventHandlerFactory and with the handlers'
	 * canHandlerEventType values, for example 2 and 4.
	 */
	private static final Long EVENT_TYPE_ACTION = 1L;	
	private static final Long EVENT_TYPE_FIELD_CHANGES = 2L;	
	private static final Long EVENT_TYPE_APPROVAL = 3L;	
	private static final Long EVENT_TYPE_CPM = 4L;	
	/**
	 * Default passed to getLong in hasListener when the event has no eventType.
	 */
	private static final Long EVENT_TYPE_NULL = 0L; 
	
	private static final String EVENT_COMMAND = "event";
	
	private static final CommandProducer commandProducer = CommandProducer.getInstance();
	
	private static final CNTLogger logger = LogFactory.getLogger(EventDispatcher.class);
	
	/**
	 * Each thread lazily gets its own LinkedList through initialValue. Runnables queued on one
	 * thread are only seen by processQueue on that thread.
	 */
	private static final ThreadLocal<Queue<Runnable>> queue = new ThreadLocal<Queue<Runnable>>() {
		@Override
		protected Queue<Runnable> initialValue() {
			return new LinkedList<Runnable>();
		}
	};
	
	
	private EventDispatcher() {
		
	}
	
	/**
	 * Only queues the work. Inside run, only the "form" and "view" object types build an event.
	 * "entity", "system" and any other type return without dispatching.
	 */
	public static void dispatchActionEvent(final ActionContext actionContext) {
		Runnable eventThread = new Runnable() {
			@Override
			public void run() {
				try {
					String module = null;
					
					DynamicEntity event = DynamicEntityModel
							.createDynamicEntity("Event");
					
					if ("form".equals(actionContext.getObjectType())) {
						event.put("sourceId",
								actionContext.getObjectId());
						// For a form with no document, module stays null, so hasListener does not
						// filter by module, and entityName and docId stay unset.
						if (actionContext.getDoc() != null) {
							event.put("entityName", actionContext.getDoc()
									.getEntityName());
							event.put("docId", actionContext.getDoc()
									.getId());
							event.put("doc", DynamicEntityModel
									.getEntityAsXml(actionContext.getDoc()));
							
							module = EntityDefManager
									.getModuleCodeByEntityName(actionContext
											.getDoc().getEntityName());
						}
					} else if ("view".equals(actionContext.getObjectType())) {
						event.put("sourceId",
								actionContext.getObjectId());
						event.put("entityName", null);
						event.put("docId", null);
					} else if ("entity".equals(actionContext.getObjectType())) {
						return;
					} else if ("system".equals(actionContext.getObjectType())) {
						return;
					} else {
						return;
					}

					event.put("domainId",
							AuthenticationUtil.getUserCurrentDomainId());
					event.put("eventType", EVENT_TYPE_ACTION);
					// The actionId is the context class's simple name, uncapitalised; a class
					// named SaveAction gives "saveAction". For action events hasListener filters
					// listeners on this value.
					event.put("actionId",
							StringUtils.uncapitalize(actionContext.getClass()
									.getSimpleName()));
					event.put("valueBefore", null);
					event.put("valueAfter", null);

					
					if (hasListener(event, module)) {
						dispatchEvent(event);
					}

				} catch (Exception e) {
					SystemException e1 = new TriggerActionException("000007", e);
					logger.warn(e1.getId(), e1.getMessage(), e1);
				}
			}
		};
		addQueue(eventThread);
	}
	
	public static void dispatchFieldChangesEvent(final DynamicEntity docBefore, final DynamicEntity docAfter) {
		Runnable eventThread = new Runnable() {
			@Override
			public void run() {
				EntityDefinition entityDef = null;
				try {
					if (docAfter == null || docAfter.getId() == null) {
						return; // don't dispatch event if the entity has not yet been persisted
					}
					
					DynamicEntity event = DynamicEntityModel
							.createDynamicEntity("Event");
					
					event.put("domainId",
							AuthenticationUtil.getUserCurrentDomainId());
					
					event.put("eventType", EVENT_TYPE_FIELD_CHANGES);
					// The definition is looked up by the saved entity's own name and version; its
					// module becomes both the sourceId and the listener module filter.
					entityDef = EntityDefManager.getEntityDefinition(
							docAfter.getEntityName(), docAfter.getEntityVersion());
					// the module of the saved entity is the event source
					event.put("sourceId", entityDef.getModule());
					event.put("entityName", docAfter.getEntityName());
					event.put("docId", docAfter.getId());
					event.put("doc", DynamicEntityModel
							.getEntityAsXml(docAfter));
					event.put("actionId", null);
					event.put("valueAfter",
							DynamicEntityModel.getEntityAsXml(docAfter));
					// valueBefore is left unset when there is no earlier version, for example on a
					// first save of an already-persisted entity.
					if (docBefore != null) {
						event.put("valueBefore",
								DynamicEntityModel.getEntityAsXml(docBefore));
					}
					
					if (hasListener(event, entityDef.getModule())) {
						dispatchEvent(event);
					}
				} catch (Exception e) {
					SystemException e1 = new TriggerActionException("000008", e);
					logger.warn(e1.getId(), e1.getMessage(), e1);
				}
			}
		};
		
		addQueue(eventThread);
	}
	
	/**
	 * aprvProfileBefore must not be null, because the source id, entity name and doc id all come
	 * from it. Any exception in run is wrapped with code 000009 and logged.
	 */
	public static void dispatchApprovalChangesEvent(final DynamicEntity aprvProfileBefore, final DynamicEntity aprvProfileAfter){
		Runnable eventThread = new Runnable() {
			
			@Override
			public void run() {
				try {
					
					DynamicEntity event = DynamicEntityModel
							.createDynamicEntity("Event");
					

					event.put("domainId",
							AuthenticationUtil.getUserCurrentDomainId());
					event.put("eventType", EVENT_TYPE_APPROVAL);

					event.put("sourceId",
							aprvProfileBefore.get("aprvTmplId"));
					event.put("entityName",
							aprvProfileBefore.get("docEntityName"));
					event.put("docId",
							aprvProfileBefore.get("docId"));
					
					// The document is loaded fresh at its latest entity version from the name and
					// id stored on the profile, not taken from either profile object.
					event.put("doc", DynamicEntityModel
							.getEntityAsXml((String)aprvProfileBefore.get("docEntityName"),
									EntityDefManager.getLatestEntityVersion((String)aprvProfileBefore.get("docEntityName")).intValue(),
									(String)aprvProfileBefore.get("docId")));
					
					event.put("valueBefore", DynamicEntityModel
							.getEntityAsXml(aprvProfileBefore));
					event.put("valueAfter", DynamicEntityModel
							.getEntityAsXml(aprvProfileAfter));
					event.put("actionId", null);


					// A null module means approval listeners are matched only on domain and event
					// type.
					if (hasListener(event, null)) {
						dispatchEvent(event);
					}

				} catch (Exception e) {
					SystemException e1 = new TriggerActionException("000009", e);
					logger.warn(e1.getId(), e1.getMessage(), e1);
				}
			}
		};
		addQueue(eventThread);
	}
	
	public static void dispatchCpmChangesEvent(final DynamicEntity cpmTaskBefore,
			final DynamicEntity cpmTaskAfter) {
		Runnable eventThread = createDispatchCpmChangeEventRunnable(
				cpmTaskBefore, cpmTaskAfter);

		addQueue(eventThread);
	}

	/**
	 * Same event as dispatchCpmChangesEvent, but it runs at once on the calling thread, inside
	 * whatever transaction and security context the caller holds. Errors are logged, not thrown.
	 */
	public static void dispatchCpmChangesEventNow(
			final DynamicEntity cpmTaskBefore, final DynamicEntity cpmTaskAfter) {
		Runnable eventThread = createDispatchCpmChangeEventRunnable(
				cpmTaskBefore, cpmTaskAfter);

		eventThread.run();
	}

	private static Runnable createDispatchCpmChangeEventRunnable(
			final DynamicEntity cpmTaskBefore, final DynamicEntity cpmTaskAfter) {
		Runnable eventThread = new Runnable() {

			@Override
			public void run() {
				try {
					logger.debug("Construct the CpmChangeEvent Event");
					// The reference entity and document id, and the CpmDoc looked up by parentId,
					// all come from the task's state before the change.
					String refEntityName = cpmTaskBefore
							.getString("refEntityName");
					String refDocId = cpmTaskBefore
							.getString("refDocId");

					DynamicEntity cpmDoc = DynamicEntityModel
							.getEntityHeaderById("CpmDoc",
									cpmTaskBefore.getString("parentId"));

					DynamicEntity event = DynamicEntityModel
							.createDynamicEntity("Event");

					// The domain comes from the task after the change, with the current user's
					// domain passed as the default.
					event.put("domainId", cpmTaskAfter.getString(
							"domainId",
							AuthenticationUtil.getUserCurrentDomainId()));
					event.put("eventType", EVENT_TYPE_CPM);

					// hasListener matches this template id against each listener's cpmTmplId, and
					// CpmChangesEventHandler checks it again per listener.
					event.put("sourceId",
							cpmDoc.getString("cpmTemplId"));
					event.put("entityName", refEntityName);
					event.put("docId", refDocId);

					// The serialised doc is the main entity of the CpmDoc's module, loaded by the
					// CpmDoc's docId at its latest version. It is not the refEntityName/refDocId
					// stored in entityName and docId.
					String docEntityName = EntityDefManager
							.getMainEntityNameInModule(cpmDoc
									.getString("module"));

					String docId = cpmDoc.getString("docId");
					logger.debug(String.format(
							"before serializing the doc entity[%1$s, %2$s]",
							docEntityName, docId));
					event.put(
							"doc",
							DynamicEntityModel.getEntityAsXml(
									docEntityName,
									EntityDefManager
											.getLatestEntityVersion(docEntityName).intValue(),
									docId));

					event.put("valueBefore",
							DynamicEntityModel.getEntityAsXml(cpmTaskBefore));
					event.put("valueAfter",
							DynamicEntityModel.getEntityAsXml(cpmTaskAfter));
					event.put("actionId", null);

					if (hasListener(event, null)) {
						dispatchEvent(event);
					}

					logger.debug("Finished dispatch CPM Change Event");
				} catch (Exception e) {
					logger.warn("WARN",
							"Error in dispatching the CPM Change Event", e);

				}
			}
		};

		return eventThread;
	}
	
	/**
	 * Queries TriggerListener by domain and event type. It narrows the query by module when one is
	 * given, by actionId for action events, and by cpmTmplId for CPM events. It returns true if at
	 * least one row exists. A DataException is logged and returns false, so the event is dropped.
	 */
	private static boolean hasListener(DynamicEntity eventEntity, String module) {
		try {
			Criterion criterion = new Criterion("TriggerListener");
			criterion.addRestriction(Restriction.eq("domainId", eventEntity.getString("domainId")));
			
			Long eventType = eventEntity.getLong("eventType", EVENT_TYPE_NULL);			
			criterion.addRestriction(Restriction.eq("eventType", eventType));
			
			if (module != null) {
				criterion.addRestriction(Restriction.eq("eventModule", module));
			}
			
			if (eventType == EVENT_TYPE_ACTION) {
				criterion.addRestriction(Restriction.eq("actionId", eventEntity.get("actionId")));
			}
			// for CPM events the listener's cpmTmplId must match the event's CPM template
			if (eventType == EVENT_TYPE_CPM) {
				criterion.addRestriction(Restriction.eq("cpmTmplId", eventEntity.get("sourceId")));
			}
			
			List<DynamicEntity> listeners = DynamicEntityModel.findEntities(criterion, false);
			return !CollectionUtils.isEmpty(listeners);
		} catch (DataException e) {
			logger.warn(e.getId(), e.getMessage(), e);
		}
		
		return false;
	}
	
	/**
	 * Serialises the whole event to XML as the command's single payload. It copies domain, login,
	 * action and references onto the command and sends it. Failures are logged, not thrown, so
	 * callers cannot tell whether the command was sent.
	 */
	public static void dispatchEvent(DynamicEntity eventEntity) {
		logger.debug("Start dispatch event");
		Command command = new Command();
		command.setCommandType(EVENT_COMMAND);
		try {
			String xml = DynamicEntityModel.getEntityAsXml(eventEntity);
			List<String> payloads = new ArrayList<String>();
			payloads.add(xml);
			command.setPayloads(payloads);
			command.setDomainId(eventEntity.getString("domainId"));
			// Needs an authenticated user on the current thread; queued Runnables get one from the
			// context that processQueue passes along.
			command.setLoginId(AuthenticationUtil.getUser().getId());
			command.setActionId(eventEntity.getString("actionId"));
			command.setIssuedOn(DateTime.now());
			setCommandReference(eventEntity, command);
			
			UserTransaction utx1 = TransactionManager.getUserTransaction();
			// beginTranIfNew and commitTranIfNew act only when isNewTransaction reported true;
			// otherwise the send joins the caller's transaction.
			boolean newTx = TransactionManager.isNewTransaction(utx1);
			try {
				TransactionManager.beginTranIfNew(newTx, utx1);
				commandProducer.send(command);
				TransactionManager.commitTranIfNew(newTx, utx1);
			} catch (DataException de) {
				logger.error(de.getId(), de.getMessage(), de);
				TransactionManager.rollbackIfNew(newTx, utx1);
			}
		} catch (DataException e) {
			logger.warn(e.getId(), e.getMessage(), e);
		}
		logger.debug("End dispatch event");
	}
	
	/**
	 * reference is the sourceId and reference1 is the type code as text, for example "4" for CPM.
	 * Action events put actionId in reference2. All other types put entityName in reference2 and
	 * docId in reference3. eventType must be a non-null Long, which every dispatcher above sets.
	 */
	private static void setCommandReference(DynamicEntity eventEntity, Command command) {
		Long eventType = (Long)eventEntity.get("eventType");
		command.setReference((String)eventEntity.get("sourceId"));
		command.setReference1(eventType.toString());
		if (eventType == EVENT_TYPE_ACTION) {
			command.setReference2((String)eventEntity.get("actionId"));
		} else {
			command.setReference2((String)eventEntity.get("entityName"));
			command.setReference3((String)eventEntity.get("docId"));
		}
		
	}
	
	/**
	 * A null Runnable is ignored. Queued work stays pending until processQueue runs on this same
	 * thread.
	 */
	public static void addQueue(Runnable runnable)
	{
		if (runnable == null) 
		{
			return;
		}		
		
		Queue<Runnable> q = queue.get();
		q.add(runnable);
	}
	
	/**
	 * Polls the calling thread's queue until it is empty and starts one new thread per Runnable.
	 * Threads start in queue order but run concurrently, so their completion order is not fixed.
	 */
	public static void processQueue()
	{
		Queue<Runnable> q = queue.get();
		while(CollectionUtils.isNotEmpty(q)) {
			Runnable r = q.poll();
			if (r == null) 
			{
				continue;
			}					
			
			// The event thread runs as the user of this thread, whose domain and id it reads.
			SecurityContext context = SecurityContextHolder.createEmptyContext();
			// Copies the current authentication into a new empty context, so the new thread sees
			// the same user without sharing this thread's context object.
			context.setAuthentication(SecurityContextHolder.getContext().getAuthentication());
			new Thread(new DelegatingSecurityContextRunnable(r, context)).start();
		}
	}
}
