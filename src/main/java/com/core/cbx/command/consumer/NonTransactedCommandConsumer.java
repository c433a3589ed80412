/*
 * Resolves one process-wide consumer that reads queued command messages without a transaction.
 * getInstance lazily builds it under double-checked locking: it reads an implementation type from
 * system configuration, loads the subclass whose name is this class name plus "Impl" plus that
 * type upper-cased, and falls back to the file-based implementation when the lookup or
 * instantiation fails. Callers then use the abstract retrieve, retrieveAll and
 * getPendingMessageCount methods on that shared instance.
 */
package com.core.cbx.command.consumer;

import com.core.cbx.command.entity.Command;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.exception.DataException;

import java.util.List;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Consumer
 * <p/>
 * The consumer retrieves command messages from the command queue.
 */
public abstract class NonTransactedCommandConsumer {
    protected static final CNTLogger LOGGER = LogFactory.getLogger(NonTransactedCommandConsumer.class);
    /**
     * Declared volatile so a thread that skips the synchronized block in getInstance sees a fully
     * constructed instance.
     */
    private static volatile NonTransactedCommandConsumer instance;

    protected NonTransactedCommandConsumer() {
    }

    /**
     * The first call fixes the implementation for the life of the class, and later configuration
     * changes are not picked up.
     */
    public static NonTransactedCommandConsumer getInstance() {
        if (instance == null) {
            synchronized (NonTransactedCommandConsumer.class) {
                if (instance == null) {
                    String implementationType = SystemConfigManager.getInstance()
                            .getConfigValue("system.command.nonTransactedImplementationType", "/");
                    LOGGER.debug("Implemantation class name: " + implementationType);
                    if (StringUtils.isNotBlank(implementationType)) {
                        try {
                            // For example, a type of "file" yields the class name
                            // NonTransactedCommandConsumerImplFILE in this package.
                            Class<NonTransactedCommandConsumer> clz = ClassUtils.getClass(
                                    NonTransactedCommandConsumer.class.getName() + "Impl" + implementationType.toUpperCase());
                            instance = clz.newInstance();
                        } catch (Exception e) {
                            // The failure is only logged at warn level without the exception, and
                            // control falls through to the default below.
                            LOGGER.warn("getInstance()", "Fail to create instance by implementation: "
                                    + NonTransactedCommandConsumer.class.getName()
                                    + "Impl" + implementationType.toUpperCase());
                        }
                    }
                    // Reached when the type is blank or reflective creation failed, so getInstance
                    // never returns null.
                    if (instance == null) {
                        LOGGER.debug("Create instance of NonTransactedCommandConsumerImplFile by default");
                        instance = new NonTransactedCommandConsumerImplFILE();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Returns one command of the given type, or null when none is queued.
     */
    public abstract Command retrieve(String commandType) throws DataException;

    /**
     * Returns every command of the given type that could be taken off the queue.
     */
    public abstract List<Command> retrieveAll(String commandType) throws DataException;

    public abstract int getPendingMessageCount(String commandType) throws DataException;

}
