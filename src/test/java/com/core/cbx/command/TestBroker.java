package com.core.cbx.command;

import com.core.cbx.command.handler.RouterHandler;
import com.core.cbx.jms.JmsFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.task.TaskModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.ConnectionFactory;

import org.hornetq.core.server.embedded.EmbeddedHornetQ;

import com.atomikos.jms.AtomikosConnectionFactoryBean;

import stubs.hornetq.HornetQBroker;

/**
 * The JMS broker of the command tests: the broker of the README (stubs.hornetq.HornetQBroker) on
 * localhost:5445, where the "JMS Settings" rows of data.sql point, with the given queues.
 */
public final class TestBroker {

    /**
     * Static helpers only; no instances.
     */
    private TestBroker() {
    }

    /**
     * Each name becomes a queue of the broker.
     */
    public static EmbeddedHornetQ start(String... queues) throws Exception {
        return HornetQBroker.start(queues);
    }

    /**
     * Starts the broker with the queues of the router, the command type and the other queues, and
     * on it the listener "commandListener" of db/data.sql with its router "Router" and the handler
     * of the command type (named after it), as the README starts them.
     */
    public static EmbeddedHornetQ startListener(String commandType, String... otherQueues) throws Exception {
        // The router's queue comes first, then the command type's, then the others.
        List<String> queues = new ArrayList<String>(Arrays.asList(RouterHandler.QUEUE_ALIAS, commandType));
        queues.addAll(Arrays.asList(otherQueues));
        EmbeddedHornetQ broker = start(queues.toArray(new String[queues.size()]));
        // Runs before the listener starts, so it cannot take a dead connection left from an
        // earlier test's broker.
        refreshPool();
        startSeededListener(RouterHandler.QUEUE_ALIAS, commandType);
        // Ends the backend login that startSeededListener made.
        AuthenticationUtil.logout();
        return broker;
    }

    /** Starts the listener "commandListener" of db/data.sql with the named handlers, as the backend user. */
    public static void startSeededListener(String... handlers) throws Exception {
        TaskModel.backendLogin();
        ListenerManager.getInstance().init("commandListener", Arrays.asList(handlers));
        ListenerManager.getInstance().start();
    }

    /** Stops the listener and the broker. */
    public static void stopListener(EmbeddedHornetQ broker) throws Exception {
        // The listener is stopped before the broker.
        ListenerManager.getInstance().stop();
        if (broker != null) {
            broker.stop();
        }
        // Drops the pooled connections to the broker just stopped.
        refreshPool();
    }

    /**
     * Drops the idle pooled connections to the broker, which are dead once the broker of an earlier
     * test has stopped (and will be once this one has).
     */
    private static void refreshPool() throws Exception {
        ConnectionFactory factory = JmsFactory.getInstance().getConnectionFactory();
        // Only the Atomikos factory has a pool to refresh; any other factory is left as it is.
        if (factory instanceof AtomikosConnectionFactoryBean) {
            ((AtomikosConnectionFactoryBean) factory).refreshPool();
        }
    }
}
