/*
 * Boots a standalone process that runs one scheduled job, whose Scheduler entity is named by
 * args[0]. It starts Spring, fills in default background-process properties, runs startup and
 * backend login, then loads the scheduler. It refuses to run if the scheduler is missing or
 * already active. Otherwise it commits the status "active" with the start time and host details,
 * registers a shutdown hook that writes "inactive", and instantiates the configured handler class.
 * The handler's init, process and destory are called in that order, with a context map holding the
 * previous start time, the current start time and the raw arguments.
 */
package com.core.cbx.task;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.startup.BaseStartUp;
import com.core.cbx.task.handler.ScheduledHandlerImpl;
import com.core.cbx.transaction.TransactionManager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.UserTransaction;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Runs the scheduled job named by the first argument.
 */
public final class JobLaucher {

    /**
     * Shared by main and the shutdown hook thread.
     */
    private static final CNTLogger LOGGER = LogFactory.getLogger(JobLaucher.class);

    /**
     * Written to the scheduler's status before the handler runs; a scheduler already in this state
     * blocks a new launch.
     */
    private static final String STATUS_ACTIVE = "active";

    /**
     * Written by the shutdown hook when the process ends.
     */
    private static final String STATUS_INACTIVE = "inactive";

    private JobLaucher() {
    }

    private static void printUsage() {
        LOGGER.info("Usage: java com.core.cbx.task.JobLaucher <Handler name> <other parameters>");
    }

    public static void main(String[] args) {
        // Exits before any use of args[0], so the later lookups can index it without a length
        // check.
        if (args.length < 1) {
            printUsage();
            System.exit(-1);
        }

        try {
            try {
                // The context object is not kept; it is built only so that its bean setup happens
                // before BaseStartUp runs.
                new ClassPathXmlApplicationContext("classpath*:spring/*.xml");
            } catch (Exception e) {
                LOGGER.fatal("Init Spring Context", "Error in lauching job.0", e);
                System.exit(-1);
            }

            // This and the next two properties are set only when absent or empty, so a value
            // passed with -D on the command line is kept.
            String isDisableDistributedCache = System.getProperty("system.disableDistributedCache");
            if (StringUtils.isEmpty(isDisableDistributedCache)) {
                // Disable distributed cache at background process
                System.setProperty("system.disableDistributedCache", String.valueOf(true));
            }

            String isDisableEntityCache = System.getProperty("system.disableEntityCache");
            if (StringUtils.isEmpty(isDisableEntityCache)) {
                // Disable entity cache at background process
                System.setProperty("system.disableEntityCache", String.valueOf(true));
            }

            String isBackendProcess = System.getProperty("cbx.backendProcess");
            if (StringUtils.isEmpty(isBackendProcess)) {
                // Mark as background process
                System.setProperty("cbx.backendProcess", String.valueOf(true));
            }

            // setup system environment
            BaseStartUp.run();

            LOGGER.debug("Job laucher started up");

            //Login to system
            TaskModel.backendLogin();

            LOGGER.debug("Job laucher backend logined");
        } catch (Throwable e) {
            LOGGER.fatal("Exception", "Error in starting up", e);
            System.exit(-1);
        }

        DynamicEntity scheduler = null;
        try {
            LOGGER.debug("Load scheduler definition");
            Criterion criterion = new Criterion("Scheduler");
            criterion.addRestriction(Restriction.eq("name", args[0]));
            scheduler = DynamicEntityModel.findUniqueBy(criterion, true);
        } catch (Throwable e) {
            LOGGER.fatal("Exception", "Fail to load job definition", e);
            System.exit(-1);
        }

        if (scheduler == null) {
            LOGGER.error("Empty scheduler", "Not found scheduler by name : " + args[0]);
            System.exit(-1);
        } else if (StringUtils.equalsIgnoreCase((String) scheduler.get("status"), STATUS_ACTIVE)) {
            LOGGER.info("The previous job is still running.");
            System.exit(-1);
        }

        // register user domain for logger
        LogFactory.registerUserDomainForLogger(scheduler.getDomainId());

        Map<String, Object> context = new HashMap<String, Object>();
        // Read before the value is overwritten below, so the handler sees the previous run's start
        // time; a scheduler that has never run gets 2000-01-02, which gives a non-null lower
        // bound.
        context.put(TaskConstants.LAST_START_ON, scheduler.getDateTime(TaskConstants.LAST_START_ON, DateTime
            .forDateOnly(2000, 1, 2)));

        UserTransaction utx = null;
        try {
            // Status, start time and host are saved and committed here, before the handler runs,
            // so other launches can see the status "active" while this job works.
            utx = TransactionManager.getUserTransaction();
            TransactionManager.begin(utx);

            InetAddress addr = InetAddress.getLocalHost();
            String ipAddr = addr.getHostAddress();
            String hostname = addr.getHostName();

            LOGGER.debug("Update scheduler status to active");
            scheduler.putValue("status", STATUS_ACTIVE);
            DateTime now = DateTime.now();
            scheduler.putValue(TaskConstants.LAST_START_ON, now);
            scheduler.putValue("updatedOn", now);
            context.put(TaskConstants.CURRENT_START_ON, now);

            LOGGER.debug("Update scheduler last start on " + now);

            scheduler.putValue("lastRunByName", hostname);
            scheduler.putValue("lastRunByAddr", ipAddr);

            LOGGER.debug("Update scheduler LAST_RUN_BY_NAME " + hostname);
            LOGGER.debug("Update scheduler LAST_RUN_BY_ADDR " + ipAddr);

            DynamicEntityModel.saveEntity(scheduler);
            TransactionManager.commit(utx);
        } catch (Throwable e) {
            try {
                // A failed rollback is only logged, so the original error is still reported and
                // the process still exits with -1.
                TransactionManager.rollback(utx);
            } catch (Throwable e1) {
                LOGGER.error("000001", "Error during rollback", e1);
            }
            LOGGER.fatal("Exception", "Error in lauching job.1", e);
            System.exit(-1);
        }

        // Registered only after "active" is committed, so the hook that resets the status runs on
        // System.exit(0) below and on normal JVM termination, and it updates this same entity
        // instance.
        Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(scheduler));

        String className = (String) scheduler.get("className");
        LOGGER.debug("Job implementation class: " + className);

        ScheduledHandlerImpl scheduledHandlerImpl = null;
        try {
            Class<?> handlerClass = ClassUtils.getClass(className);
            // newInstance needs a public no-argument constructor; a class that is not a
            // ScheduledHandlerImpl fails the cast, and that exception is caught below like any
            // other.
            scheduledHandlerImpl = (ScheduledHandlerImpl) handlerClass.newInstance();
            context.put(TaskConstants.ARGS, args);
            scheduledHandlerImpl.init(scheduler, context);
            scheduledHandlerImpl.process();
            // Reached only when process() returns normally; on failure handlerError() is called
            // instead.
            scheduledHandlerImpl.destory();
        } catch (Exception e) {
            LOGGER.fatal("Exception", "Error in lauching job.2", e);
            if (scheduledHandlerImpl != null) {
                scheduledHandlerImpl.handlerError();
            }
        }

        // Exit code 0 is used whether or not the handler threw an Exception; the exit triggers the
        // shutdown hook.
        System.exit(0);
    }

    /**
     * Runs at JVM shutdown and writes lastEndOn, updatedOn and the status "inactive" to the
     * scheduler in its own transaction.
     */
    static class ShutdownHookThread extends Thread {

        private final DynamicEntity scheduler;

        ShutdownHookThread(DynamicEntity entity) {
            this.scheduler = entity;
        }

        public void run() {
            UserTransaction utx = null;
            try {
                utx = TransactionManager.getUserTransaction();
                TransactionManager.begin(utx);

                DateTime now = DateTime.now();
                scheduler.putValue("lastEndOn", now);
                scheduler.putValue("updatedOn", now);
                scheduler.put("status", STATUS_INACTIVE);

                DynamicEntityModel.saveEntity(scheduler);
                TransactionManager.commit(utx);
            } catch (Throwable e) {
                try {
                    TransactionManager.rollback(utx);
                } catch (Throwable e1) {
                    LOGGER.error("000001", "Error during rollback", e1);
                }
                LOGGER.fatal("Exception", "Error in lauching job.3", e);
            }
        }
    }
}
