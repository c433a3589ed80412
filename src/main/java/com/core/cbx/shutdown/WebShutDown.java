package com.core.cbx.shutdown;

import com.core.cbx.data.version.DocVersionHelper;
import com.core.cbx.logging.AuditModel;

/**
 * WebShutDown. Shut down base stop services.
 */
public final class WebShutDown {

	private WebShutDown() {
	}

	/**
	 * run. shut down base services.
	 */
	public static void run() {
		// The version thread is stopped before audit processing is switched off and the pending
		// audit messages are saved.
		DocVersionHelper.stop();
		AuditModel.processing = false;
		AuditModel.saveAuditMsgs();
	}

}
