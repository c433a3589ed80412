/*
 * Starts a long-running command listener process. It needs "start" followed by an instance name,
 * and can take a comma-separated list of handler names. After Spring setup, the backend-process
 * flag, startup and backend login, it initialises ListenerManager, starts it and blocks in
 * sleepForever. Once control leaves that try block, through an exception or a return from
 * sleepForever, the finally block stops the listener and exits with -1.
 */
package com.core.cbx.task;

import com.core.cbx.command.ListenerManager;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.exception.ConfigException;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.startup.BaseStartUp;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts a command listener.
 */
public final class Laucher {

    private static final CNTLogger LOGGER = LogFactory.getLogger(Laucher.class);

    private static final String COMMAND_START = "start";

    private static final String COMMAND_STOP = "stop";

    private Laucher() {
    }

    private static void printUsage() {
        LOGGER.info("Usage: java com.core.cbx.task.Laucher start <instance name> <comma separated handler names> <other parameters>");
    }

    public static void main(String[] args) {
        // With too few arguments or a first argument other than "start", only the usage is logged,
        // and main returns without calling System.exit.
        if (args.length < 2 || !COMMAND_START.equals(args[0])) {
            // args[0] is start command
            printUsage();
        } else {
            try {
                try {
                    new ClassPathXmlApplicationContext("classpath*:spring/*.xml");
                } catch (Exception e) {
                    LOGGER.fatal("Init Spring Context", "Error in lauching command listener.0", e);
                    // System.exit does not return, so the finally block below does not run on this
                    // path and stop() is not called.
                    System.exit(-1);
                }

                // Set only when absent or empty, so a value given on the command line is kept.
                String isBackendProcess = System.getProperty("cbx.backendProcess");
                if (StringUtils.isEmpty(isBackendProcess)) {
                    System.setProperty("cbx.backendProcess", String.valueOf(true));
                }

                // setup system environment
                BaseStartUp.run();

                // Login to system
                TaskModel.backendLogin();

                // args[1] is listener name
                String listenerName = args[1];

                // args[2] is comma separated handler names
                String handlerNameStr = null;
                // The handler list is optional; when args[2] is missing or empty, handlerNames
                // stays null.
                if (args.length > 2) {
                    handlerNameStr = args[2];
                }
                List<String> handlerNames = null;
                if (StringUtils.isNotEmpty(handlerNameStr)) {
                    // StringUtils.split drops empty tokens, e.g. "a,,b" gives [a, b]; the list
                    // from Arrays.asList is fixed in size.
                    handlerNames = Arrays.asList(StringUtils.split(handlerNameStr, ","));
                }

                ListenerManager.getInstance().init(listenerName, handlerNames);

                // start listener loop
                ListenerManager.getInstance().start();

                // will never terminate unless kill
                ListenerManager.getInstance().sleepForever();
            } catch (DataException e) {
                LOGGER.fatal("DataException", "Error in lauching command listener.1", e);
            } catch (ConfigException e) {
                LOGGER.fatal("ConfigException", "Error in lauching command listener.2", e);
            } catch (Exception e) {
                LOGGER.fatal("ConfigException", "Error in lauching command listener.3", e);
            } finally {
                try {
                    // Runs after an exception or a return from sleepForever; a DataException from
                    // stop is logged so that the exit below still happens.
                    ListenerManager.getInstance().stop();
                } catch (DataException e) {
                    LOGGER.fatal("DataException", "Error in stopping command listener.4", e);
                }
                System.exit(-1);
            }
        }
    }
}
