package com.core.cbx.data.version;

import com.core.cbx.command.entity.Command;
import com.core.cbx.command.handler.DocVersionAndHistoryHandler;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.transaction.TransactionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import javax.transaction.UserTransaction;

import org.apache.commons.lang.math.NumberUtils;

/**
 * This class is used for handling doc version operation.
 * 
 * <b>Job: </b>
 * <p>
 * This class will periodically process the queued doc version commands, each one
 * in its own transaction.
 * 
 * <p>
 * <b>System Service Configuration: </b>
 * <p>
 * system.version.saveInterval: The interval within which doc version commands
 * will be processed.
 */
public final class DocVersionHelper {

    private DocVersionHelper() {
    }

    /**
     * Keeps the version thread running until stop() is called.
     */
    private static boolean processing = true;

    private static final CNTLogger LOGGER = LogFactory.getLogger(DocVersionHelper.class);

    /**
     * Config key of the interval between processing runs.
     */
    private static final String KEY_SAVE_VERSION_INTERVAL = "system.version.saveInterval";

    /**
     * Used when the config value is missing or not a number; in milliseconds, so 30000 means 30
     * seconds.
     */
    private static final Long DEFAULT_INTERVAL = 30000L;

    /**
     * Commands are collected from any thread and drained by processPendingMessages().
     */
    private static final Collection<Command> PENDING_VERSIONS = Collections
        .synchronizedList(new ArrayList<Command>());

    /**
     * Send archiving version command to cache, then this command will be processed by
     * system in timing manner.
     * 
     * @param command command for ArchivingVersion
     */
    public static void sendArchivingVersionCommand(Command command) {
        PENDING_VERSIONS.add(command);
    }

    /**
     * Send version history command to cache, system will process this command in
     * timing manner.
     * 
     * @param command command for VersionHistory
     */
    public static void sendVersionHistoryCommand(Command command) {
        PENDING_VERSIONS.add(command);
    }

    /**
     * 
     * Process all pending doc version commands.
     * 
     */
    public static void processPendingMessages() {

        Collection<Command> cmds = new ArrayList<>();

        // Copying and clearing must happen under the list's own lock, or a command added between
        // the two steps would be lost.
        synchronized (PENDING_VERSIONS) {
            cmds.addAll(PENDING_VERSIONS);
            PENDING_VERSIONS.clear();
        }

        LOGGER.debug("There are " + cmds.size() + " pending messages to be processed.");
        if (cmds.size() == 0) {
            return;
        }

        // A system login is needed because the worker thread has no user of its own; the login is
        // never undone afterwards.
        if (AuthenticationUtil.getUser() == null) {
            LOGGER.debug("Login with system temp user");
            AuthenticationUtil.systemTempLogin();
        }
        DocVersionAndHistoryHandler cmdHandler = new DocVersionAndHistoryHandler();
        // Each command runs in its own transaction, so one failing command is rolled back and
        // logged without stopping the rest.
        for (Command command : cmds) {
            UserTransaction utx1 = null;
            boolean newTx = false;
            try {
                utx1 = TransactionManager.getUserTransaction();
                // When a transaction is already running, begin, commit and rollback do nothing and
                // the work joins that outer transaction.
                newTx = TransactionManager.isNewTransaction(utx1);
                TransactionManager.beginTranIfNew(newTx, utx1);
                cmdHandler.processMessage(command, new HashMap<>());
                TransactionManager.commitTranIfNew(newTx, utx1);
            } catch (Throwable e) {
                try {
                    TransactionManager.rollbackIfNew(newTx, utx1);
                } catch (DataException e1) {
                    LOGGER.error(e1.getId(), e1.getMessage(), e1);
                }
                LOGGER.error("processPendingMessages()",
                    "error occured when process command of Doc Version: \n[" + command + "]", e);
            }

        }
    }

    /**
     * Open version management thread.
     */
    public static void startVersionThread() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // The interval is read once when the thread starts; later config changes take
                    // effect only after a restart.
                    Long interval = NumberUtils.toLong(SystemConfigManager.getInstance()
                        .getConfigValue(KEY_SAVE_VERSION_INTERVAL,
                            AuthenticationUtil.getUserCurrentDomainId()),
                        DEFAULT_INTERVAL);
                    LOGGER.debug(
                        "Inerval to process versioning messages: " + interval + "ms");
                    // processing is not volatile, so this thread may not see stop() set it to
                    // false right away.
                    while (processing) {
                        processPendingMessages();
                        Thread.sleep(interval);
                    }
                } catch (Exception e) {
                    LOGGER.warn("WARN", "startVersionThread()", e);
                }

            }

        };
        thread.start();
    }

    /**
     * 
     * clean up.
     * 
     */
    public static void stop() {
        LOGGER.info("Going to stop version thread");
        // Commands that are still queued are processed right here on the caller's thread, so
        // stop() returns only after they finish.
        processing = false;
        // process the remaining commands before stopping
        processPendingMessages();
    }
}
