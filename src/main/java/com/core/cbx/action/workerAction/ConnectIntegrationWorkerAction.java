/*
 * Turns a document into full or light XML and sends it as a JMS text message to a queue alias,
 * along with header parameters that identify the document. The alias comes from the constructor if
 * one was given, otherwise from a config key for the document's entity, otherwise from the global
 * integration key. The send runs in a transaction of its own only when no transaction is active. A
 * null document does nothing, and an alias that cannot be found only logs a warning.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.jms.JmsModel;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.transaction.TransactionManager;

import java.util.HashMap;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * ConnectIntegrationWorkerAction
 * 
 */
public class ConnectIntegrationWorkerAction implements WorkerAction {

	private static final CNTLogger LOGGER = LogFactory.getLogger(ConnectIntegrationWorkerAction.class);
	private static final String KEY_INTEGRATION_QUEUE = "system.integration.queue";
	
	private final DynamicEntity doc;
	private String queueAlias;
	private final boolean toFullXml;
	/**
	 * Extra headers merged after the standard ones, so a key such as refNo given here replaces the
	 * document's own value.
	 */
	private Map<String, Object> parameters;

	public ConnectIntegrationWorkerAction(DynamicEntity doc) {
		// Sends full XML by default and resolves the queue from config.
		this(doc, Boolean.TRUE.booleanValue());
	}
	
	public ConnectIntegrationWorkerAction(DynamicEntity doc,boolean toFullXml) {
		this(doc,toFullXml,null);		
	}
	
	public ConnectIntegrationWorkerAction(DynamicEntity doc,boolean toFullXml,String queueAlias) {
		this.doc = doc;
		this.toFullXml=toFullXml;
		this.queueAlias=queueAlias;		
	}
	
	/**
	 * Unlike the three-argument constructor, this one also sets the extra headers, which are
	 * otherwise null.
	 */
	public ConnectIntegrationWorkerAction(DynamicEntity doc,boolean toFullXml,String queueAlias, Map<String, Object> parameters) {
		this.doc = doc;
		this.toFullXml=toFullXml;
		this.queueAlias=queueAlias;		
		this.parameters=parameters;
	}

	public void execute() throws ActionException {
		if (doc == null) {
			return;
		}
		// Writes the resolved alias back into the field, so a later execute on the same instance
		// reuses it without reading config again.
		resolveQueueAlias();
		LOGGER.debug("Resolved queue alias: " + queueAlias);
		if (StringUtils.isNotEmpty(queueAlias)) {
			try {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("entityName", doc.getEntityName());
				params.put("domainId", doc.getDomainId());
				params.put("hubDomainId", doc.getHubDomainId());
				params.put("refNo",doc.getReference());
				params.put("id",doc.getId());
				if(parameters!=null){
					params.putAll(parameters);
				}
				String xml = "";
				if (toFullXml){
					xml = DynamicEntityModel.toFullXml(doc);
				}else{
					xml = DynamicEntityModel.toLightXml(doc);
				}
				
				UserTransaction utx1 = TransactionManager
						.getUserTransaction();
				// start an own transaction only when none is active
				boolean newTx1 = utx1.getStatus() != Status.STATUS_ACTIVE;
				// Begin and commit happen only for a transaction started here; otherwise the
				// caller's transaction decides whether the send takes effect.
				try {
					if(newTx1){
						TransactionManager.begin(utx1);
					}
					
					LOGGER.debug("Sending integration message to " + queueAlias);
					JmsModel.sendTextMessage(xml, queueAlias, params);
					
					if(newTx1){
						TransactionManager.commit(utx1);
					}
				} catch (Exception e) {
					if(newTx1){
						LOGGER.warn("WARN", "Failed to send integration XML", e);
						TransactionManager.rollback(utx1);
					}
					// The error is rethrown after any rollback, and the outer catch wraps it as
					// ActionException.
					throw e;
				}
			} catch (Exception e) {
				throw new ActionException("execute","Failed to send integration XML",
						e);
			}
		} else {
			LOGGER.warn("WARN", "Failed to resolve queue alias for " + doc.getEntityName());
		}
	}

	private void resolveQueueAlias() {
		// For entity name X the first key tried is system.integration.queue.X, then plain
		// system.integration.queue.
		if(StringUtils.isEmpty(queueAlias)){
			queueAlias = SystemConfigManager.getInstance().getConfigValue(KEY_INTEGRATION_QUEUE+"."+doc.getEntityName());
		}
		if (StringUtils.isEmpty(queueAlias)) {
			queueAlias = SystemConfigManager.getInstance().getConfigValue(KEY_INTEGRATION_QUEUE);
		}
	}
	

	/**
	 * Replaces any earlier extra headers; they are read on the next execute.
	 */
	public void setParameters(Map<String, Object> params) {
		this.parameters=params;		
	}
}
