package com.core.cbx.logging;

import com.core.cbx.action.ActionContext;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.resource.service.SystemMessageManager;

import java.util.Locale;

/**
 * The wrapper of log service implementation. Application developers should use {@link LogFactory} to get instance of CNTLogger then do logging jobs.
 * 
 */
public class CNTLogger implements com.core.cbx.common.logging.CNTLogger {
	/**
	 * These are package-private instance fields, not constants, even though they are named like
	 * constants.
	 */
	String AUDIT_SUCCESS = "AUDIT_SUCCESS";
	String AUDIT_FAILURE = "AUDIT_FAILURE";

	private final com.core.cbx.common.logging.CNTLogger logger;
	private final boolean auditEnabled;

	/**
	 * Construct a new CNTLogger wrapper.
	 * 
	 * @param logger
	 *            Root logger instance as this wrapper's delegator.
	 * @param auditEnabled
	 *            Whether audit log is enabled or not.
	 */
	public CNTLogger(com.core.cbx.common.logging.CNTLogger logger, boolean auditEnabled) {
		this.logger = logger;
		this.auditEnabled = auditEnabled;
	}

	/**
	 * Audit business actions.
	 * 
	 * @param context
	 *            Action context instance that generated the audit log.
	 * @throws DataException
	 *             Throw data exception when found any error.
	 */
	public void audit(ActionContext context) throws DataException {
		// With auditing disabled, audit calls throw rather than silently doing nothing.
		if ( !this.auditEnabled) {
			throw new DataException("Audit Enabled is flase");
		}
		AuditModel.audit(context, AUDIT_SUCCESS);
	}

	void auditFailure(ActionContext context) throws DataException {
		if ( !this.auditEnabled) {
			throw new DataException("Audit Enabled is flase");
		}
		AuditModel.audit(context, AUDIT_FAILURE);
	}

	/**
	 * Get error message from message template table.
	 * 
	 * @param errorId
	 *            Error template ID to be used to get error message.
	 * @return Error message from the looked-up template.
	 */
	public String getErrorMessage(String errorId) {
		String result = errorId;

		// Always uses the US locale; the initial errorId value is overwritten.
		result = SystemMessageManager.getInstance().getMessage(errorId, String.valueOf(Locale.US));

		return result;
	}

	/**
	 * Report a debug log.
	 * 
	 * @param message
	 *            Message content of the debug log.
	 */
	public void debug(String message) {
		logger.debug(message);
	}

	@Override
	public boolean isDebugEnable() {
		// Always false, whatever the delegate's level, so callers that check it skip debug output.
		return false;
	}

	/**
	 * Report an info log.
	 * 
	 * @param message
	 *            Message content of the info log.
	 */
	public void info(String message) {
		logger.info(message);
	}

	/**
	 * Report an info log. The exception is not logged.
	 * 
	 * @param message
	 *            Message content of the info log.
	 * @param e
	 *            Exception related to this log.
	 */
	public void info(String message, Throwable e) {
		// The exception is dropped; only the message goes to the delegate.
		logger.info(message);
	}

	/**
	 * Report a warning log with a warning ID.
	 * 
	 * @param errorId
	 *            Warning ID to be used to look up warning message template.
	 * @param description
	 *            Description of the basic information of this warning, like running situation, parameters etc.
	 */
	public void warn(String errorId, String description) {
		logger.warn(errorId, description);
	}

	/**
	 * Report a warning log with stack trace of an exception.
	 * 
	 * @param errorId
	 *            Warning ID to be used to look up warning message template.
	 * @param description
	 *            Description of the basic information of this warning, like running situation, parameters etc.
	 * @param e
	 *            Exception that this warning is about.
	 */
	public void warn(String errorId, String description, Throwable e) {
		logger.warn(errorId, description, e);
	}

	/**
	 * Report an error log with a warning ID.
	 * 
	 * @param errorId
	 *            Warning ID to be used to look up error message template.
	 * @param description
	 *            Description of the basic information of this error, like running situation, parameters etc.
	 */
	public void error(String errorId, String description) {
		logger.error(errorId, description);
	}

	/**
	 * Report an error log with stack trace of an exception.
	 * 
	 * @param errorId
	 *            Warning ID to be used to look up error message template.
	 * @param description
	 *            Description of the basic information of this error, like running situation, parameters etc.
	 * @param e
	 *            Exception that this error is about.
	 */
	public void error(String errorId, String description, Throwable e) {
		logger.error(errorId, description, e);
	}

	/**
	 * Report an fatal error log with a warning ID.
	 * 
	 * @param errorId
	 *            Warning ID to be used to look up error message template.
	 * @param description
	 *            Description of the basic information of this error, like running situation, parameters etc.
	 */
	public void fatal(String errorId, String description) {
		// There is no separate fatal level: fatal calls are logged as errors.
		logger.error(errorId, description);
	}

	/**
	 * Report a fatal error log with stack trace of an exception.
	 * 
	 * @param errorId
	 *            Warning ID to be used to look up error message template.
	 * @param description
	 *            Description of the basic information of this error, like running situation, parameters etc.
	 * @param e
	 *            Exception that this fatal error is about.
	 */
	public void fatal(String errorId, String description, Throwable e) {
		logger.error(errorId, description, e);
	}
}
