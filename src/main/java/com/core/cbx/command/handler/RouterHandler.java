/*
 * Routes incoming commands to the command queue and tracks the router's status on its
 * CommandRouter record. init checks both entities, marks the router up with a start time, saves it
 * and starts a heartbeat thread on that same entity. processMessage first saves a pending
 * CommandLog built from the command's fields and properties. It then sends the original message
 * text to JMS, with the log's id added to a copy of the context. postProcess and destroy stamp
 * lastStoppedOn, and destroy also marks the router down. Both act only if init has stored the
 * handler entity.
 */
package com.core.cbx.command.handler;

import com.core.cbx.command.entity.Command;
import com.core.cbx.command.thread.HeartbeatThread;
import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.jms.JmsModel;
import com.core.cbx.task.TaskModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.ObjectUtils;

/**
 * Router handler. It specifies the last handler in Command handling chain, for it route the command
 * to the Command Queue.
 */
public class RouterHandler extends CommandHandlerImp {
	/** Queue alias */
	public static final String QUEUE_ALIAS = "Router";

	

	/**
	 * Listener entity: CommandListener
	 * 
	 * Handler entity: CommandRouter
	 */
	@Override
	public void init(DynamicEntity listenerEntity, DynamicEntity handlerEntity) throws DataException {
		// The null checks come before the name checks, so getEntityName is never called on a null
		// entity.
		if (listenerEntity == null) {
			LOGGER.error("01070030", "Command listener entity can not be blank.");
			throw new DataException("070030", "Command listener entity can not be blank.");
		}
		if (handlerEntity == null) {
			LOGGER.error("01070020", "Command handler entity can not be blank.");
			throw new DataException("070020", "Command handler entity can not be blank.");
		}
		if (!"CommandListener".equals(listenerEntity.getEntityName())) {
			LOGGER.error("01070021", "Not a valid command listener entity.");
			throw new DataException("070021", "Not a valid command listener entity.");
		}
		if (!"CommandRouter".equals(handlerEntity.getEntityName())) {
			LOGGER.error("01070022", "Not a valid command handler entity.");
			throw new DataException("070022", "Not a valid command handler entity.");
		}

		// Both entities are stored only after every check passes, so a failed init leaves
		// handlerEntity unset for postProcess and destroy.
		this.listenerEntity = listenerEntity;
		this.handlerEntity = handlerEntity;
		this.handlerEntity.put("status", STATUS_UP);
		this.handlerEntity.put("lastStartedOn", DateTime.now());
		// The UP status and start time are saved before the heartbeat thread is given the same
		// entity object.
		DynamicEntityModel.saveEntity(this.handlerEntity);

		// Start the router status checker thread
		HeartbeatThread thread = new HeartbeatThread(this.handlerEntity);
		thread.start();
	}

	/**
	 * Route the command to the command queue
	 */
	@Override
	protected void processMessage(Command command, Map<String, Object> context) throws DataException {
		DynamicEntity commandLog = DynamicEntityModel.createDynamicEntity("CommandLog");
		// A null command type becomes "", and this same string is passed to sendTextMessage as
		// well as being logged.
		String commandType = ObjectUtils.toString(command.getCommandType());
		commandLog.put("commandType", commandType);
		commandLog.put("domainId", command.getDomainId());
		commandLog.put("loginId", command.getLoginId());
		commandLog.put("actionId", command.getActionId());
		commandLog.put("priority", command.getPriority());
		commandLog.put("dependencyGroup", command.getDependencyGroup());
		commandLog.put("category", command.getCategory());
		commandLog.put("timeout", command.getTimeout());
		commandLog.put("reference", command.getReference());
		commandLog.put("reference_1", command.getReference1());
		commandLog.put("reference_2", command.getReference2());
		commandLog.put("reference_3", command.getReference3());
		commandLog.put("issuedOn", command.getIssuedOn());
		Properties properties = command.getProperties();
		if (properties != null) {
			List<DynamicEntity> childs = new ArrayList<DynamicEntity>();
			// Each property becomes one CommandProperty child that carries the command's domain.
			// With null properties, no commandProperty value is set at all.
			for (Map.Entry<Object, Object> entry : properties.entrySet()) {
				DynamicEntity property = DynamicEntityModel
						.createDynamicEntity("CommandProperty");
				property.put("domainId", command.getDomainId());
				property.put("propertyKey", entry.getKey());
				property.put("propertyValue", entry.getValue());
				childs.add(property);
			}
			commandLog.put("commandProperty", childs);
		}
		commandLog.put("status", "pending");
		// A missing "originalMessage" in the context is stored and sent as "".
		String originalMessage = ObjectUtils.toString(context.get("originalMessage"));
		commandLog.put("messageContent", originalMessage);
		// The log is saved before sending, so that getId can supply the commandLogId passed along
		// with the message.
		DynamicEntityModel.saveEntity(commandLog);
		
		// Send the text message to the command queue
		Map<String, Object> params = new HashMap<String, Object>(context);
		params.put("commandLogId", commandLog.getId());
		JmsModel.sendTextMessage(originalMessage, commandType, params);
	}
	
	@Override
	protected void postProcess(Command command, Map<String, Object> context) throws DataException{		
		// handlerEntity is null when init was never run or failed, and in that case nothing is
		// updated.
		if ( handlerEntity != null ) {
			handlerEntity.put("lastStoppedOn", DateTime.now());
			TaskModel.updateCommandRouter(handlerEntity);
		}
	}
	

	@Override
	public void destroy() throws SystemException {

		if ( handlerEntity != null ) {
			LOGGER.debug("To update router status to STATUS_DOWN");
			handlerEntity.put("lastStoppedOn", DateTime.now());
			handlerEntity.put("status", STATUS_DOWN);
			TaskModel.updateCommandRouter(handlerEntity);
		}

		// The DOWN status is written before the superclass cleanup runs.
		super.destroy();
	}
}
