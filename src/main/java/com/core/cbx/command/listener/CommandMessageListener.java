/*
 * Receives JMS messages for one command type, logs in as the backend domain and reads the body as
 * text or as UTF-8 bytes. It copies every message property, plus the body under "originalMessage",
 * into a context map, parses a Command from the body and hands both to the CommandHandler inside a
 * transaction. If processing fails, the work is rolled back, the handler's error hook is called
 * and an error entry is added to the command log named by "commandLogId" in the context. That log
 * is saved in a separate transaction after the outer one ends. The isFirstTimeNeedLogin flag
 * carries login state from one onMessage call to the next.
 */
package com.core.cbx.command.listener;

import com.core.cbx.command.CommandQueueModel;
import com.core.cbx.command.entity.Command;
import com.core.cbx.command.handler.CommandHandler;
import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.jms.JMSUtility;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.task.TaskModel;
import com.core.cbx.transaction.TransactionManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.transaction.UserTransaction;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class is used to listen command messages.
 * 
 */
public class CommandMessageListener implements MessageListener {
	/**
	 * Domain id checked in loginAsBackend; any other current domain forces a fresh backend login.
	 */
	private static final String DOMAIN_BACKEND = "backend";
	private static final String ENCODING_UTF_8 = "UTF-8";
    /**
     * Entries are logged under CommandQueueModel's logger, not under this class.
     */
    private static final CNTLogger LOGGER = LogFactory.getLogger(CommandQueueModel.class);
    
	private final CommandHandler commandHandler;
	private final String commandType;
    
	//Flag to know if this is the first time needing to login
	private boolean isFirstTimeNeedLogin = true;
	
	/**
	 * Constructor.
	 * 
     * @param commandHandler command handler
     * @param commandType command type
	 */
	public CommandMessageListener(CommandHandler commandHandler,
			String commandType) {
		// Both arguments are checked here so that onMessage never has to test them; isEmpty
		// rejects both null and "".
		if (commandHandler == null) {
			throw new IllegalArgumentException("commandHandler should not be null");
		}
		if (StringUtils.isEmpty(commandType)) {
			throw new IllegalArgumentException("commandType should not be null");
		}
		this.commandHandler = commandHandler;
		this.commandType = commandType;
	}

	public String getCommandType() {
		return commandType;
	}

	@SuppressWarnings("unchecked")
	public void onMessage(Message msg) {
		// Declared before the outer try because the error path, the finally block and the final
		// save block all share these values; the final save runs only when hasError is true and
		// commandLog is not null.
		Map<String, Object> context = null;
		UserTransaction utx = null;
		DynamicEntity commandLog = null;
		boolean hasError = false;
		StringWriter sw = null;
		
		try {
			//Login as backend
			this.loginAsBackend();
			
			//Begin transation
			utx = TransactionManager.getUserTransaction();
			// A second begin follows below on a fresh UserTransaction handle; both phases rely on
			// how TransactionManager treats that nesting.
			TransactionManager.begin(utx);
		
			try {
				String messageContent = "";
	
				// A null message returns before any parsing, so the final save block after the
				// outer try is never reached.
				if (msg == null) {
					LOGGER.debug("Listener is shutting down....");
					return;
				}
				LOGGER.debug(commandType + " onMessage(): "	+ JMSUtility.messageToString(msg));
				if (msg instanceof TextMessage) {
					messageContent = ((TextMessage) msg).getText();
				} else if (msg instanceof BytesMessage) {
					// The body is read in 1024-byte chunks until readBytes returns -1. For
					// example, a 2500-byte body is read as 1024, 1024 and 452 bytes, and then
					// decoded as UTF-8.
					byte[] b = new byte[1024];
					int len = -1;
					BytesMessage bytesMessage = (BytesMessage)msg;
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					while ((len = bytesMessage.readBytes(b)) != -1) {
						buffer.write(b, 0, len);
					}
					messageContent = new String(buffer.toByteArray(), ENCODING_UTF_8);
				} else {
					// Any other message type throws, and the error path runs with context still
					// null, so no command log is looked up.
					LOGGER.error("070024",
								 "Unsupported message type.");
					throw new DataException("070024",
							"Unsupported message type.");
				}
	
				// parse command from message
				context = new HashMap<String, Object>();
				
				// Each JMS property goes into the context under its own name; "originalMessage" is
				// put afterwards, so it overwrites a property with the same name.
				Enumeration propertyNames = msg.getPropertyNames();
				while (propertyNames.hasMoreElements()) {
					String propertyName = ObjectUtils.toString(propertyNames.nextElement());
					Object propertyObj = msg.getObjectProperty(propertyName);
					context.put(propertyName, propertyObj);
				}
				context.put("originalMessage", messageContent);
				
				Command command = CommandQueueModel.fromCommandXml(messageContent);
	
				//Register current command's domain to log manager
				LogFactory.registerUserDomainForLogger(command.getDomainId());
				
				//Begin transation
				utx = TransactionManager.getUserTransaction();
				TransactionManager.begin(utx);
				
				commandHandler.start();
				commandHandler.process(command, context);
				
				// The id comes from the context, which holds the message properties and anything
				// that process added. The "complete" status is written in the same transaction as
				// the command's work, so a rollback also undoes it.
				String commandLogId = (String) context.get("commandLogId");
				if (StringUtils.isNotEmpty(commandLogId)) {
					TaskModel.updateCommandLogStatus(commandLogId, "complete");
				}
				
				//Commit transaction
				TransactionManager.commit(utx);
	
				LOGGER.debug("Processed command message on type "
						+ commandType);
	
			} catch (Throwable e) {
				LOGGER.error("070025", "On message error.1", e);
				// Set so that the command log is saved after the outer transaction has finished.
				hasError = true;
				// Ends the handler's transaction, so that the one begun above is the one committed below
				TransactionManager.rollback(utx);
	
				//Handle the error
				try {
					// A failure in the handler's error hook is only logged, so the command log is
					// still updated below.
					commandHandler.handlerError();
				} catch (Throwable ex) {
					LOGGER.error("070025", "On message error.2", ex);
				}
	
				//Record the error on the command log; it is saved later in a separate transaction
				String commandLogId = null;
				// The context is null when the failure came before the map was built, for example
				// an unsupported message type.
				if (context != null) {
					commandLogId = (String) context.get("commandLogId");
				}
				
				if (StringUtils.isNotEmpty(commandLogId)) {
					Criterion criterion = new Criterion("CommandLog");
					criterion.addRestriction(Restriction.eq("id", commandLogId));
					// The log is loaded now but only changed in memory; the save happens at the end,
					// after the work of this transaction has been committed or rolled back.
					commandLog = DynamicEntityModel.findUniqueBy(criterion,
							false);
				}
				if (commandLog != null) {
					commandLog.put("status", "error");
	
					// Existing error entries are kept, and the new entry is appended to them.
					List<DynamicEntity> commandErrorList = (List<DynamicEntity>) commandLog.get("commandError");
					if (commandErrorList == null) {
						commandErrorList = new ArrayList<DynamicEntity>();
					}
					
					DynamicEntity commandEror = DynamicEntityModel
							.createDynamicEntity("CommandError");
					// The error code is fixed. The same stack trace text is stored under both
					// "exception" and "stacktrace".
					commandEror.put("errorCode", "01070025");
					commandEror.put("errorMessage", e.getMessage());
					commandEror.put("severity", 1);
					
					sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					String stackTrace = sw.toString();
					commandEror.put("exception", stackTrace);
					commandEror.put("stacktrace", stackTrace);
					
					commandErrorList.add(commandEror);
					commandLog.put("commandError", commandErrorList);
				} else {
					// Without a command log, the error goes only to the logger and nothing is
					// saved later.
					LOGGER
					.error(
							"onMessage()",
							"Encounter error but not found related command log");
				}
			}
	
			//Commit transaction
			TransactionManager.commit(utx);
			
		} catch (Throwable e) {
			try {
				// This catch also covers login and transaction failures; a rollback failure is
				// logged on its own, so the original error is still logged afterwards.
				TransactionManager.rollback(utx);
			} catch (Throwable ex) {
				LOGGER.error("onMessage()",	"Error in rollback.1", ex);
			}
			LOGGER.error("onMessage()",
					"On message error.3", e);
		} finally {
			// closeQuietly accepts null, so this is harmless when no error occurred.
			IOUtils.closeQuietly(sw);
		}
		
		try {
			// The error record is saved in its own begin/commit after the outer transaction, so it
			// is not undone together with the failed work; the utx handle is reused.
			if (hasError && commandLog != null) {
				//Begin transation
				TransactionManager.begin(utx);
				
				DynamicEntityModel.saveEntity(commandLog);
				
				//Commit transaction
				TransactionManager.commit(utx);
			}
		} catch(Throwable e) {
			// Failures here are only logged, so onMessage never throws back to the JMS provider.
			try {
				TransactionManager.rollback(utx);
			} catch (Throwable ex) {
				LOGGER.error("onMessage()",	"Error in rollback.2", ex);
			}
			LOGGER.error("onMessage()",
					"On message error.4", e);
		}
	}
	
	private void loginAsBackend() throws SystemException {
		String userCurrentDomainId = AuthenticationUtil.getUserCurrentDomainId();
		
		// The flag is cleared only after backendLogin returns, so a failed first login is tried
		// again on the next message.
		if (this.isFirstTimeNeedLogin || !DOMAIN_BACKEND.equals(userCurrentDomainId)) {
			LOGGER.debug(String.format("Login as backend: isFirstTimeNeedLogin=%1$s, userCurrentDomainId=%2$s", 
					isFirstTimeNeedLogin, userCurrentDomainId));
			TaskModel.backendLogin();
			this.isFirstTimeNeedLogin = false;
		}
	}
}
