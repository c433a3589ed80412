package com.core.cbx.command;

import com.core.cbx.jms.JmsFactory;

import javax.jms.ConnectionFactory;

import org.hornetq.core.server.embedded.EmbeddedHornetQ;

import com.atomikos.jms.AtomikosConnectionFactoryBean;

import stubs.hornetq.HornetQBroker;

/**
 * The JMS broker of the command tests: the broker of the README (stubs.hornetq.HornetQBroker) on
 * localhost:5445, where the "JMS Settings" rows of data.sql point, with the given queues.
 */
public final class TestBroker {

    private TestBroker() {
    }

    public static EmbeddedHornetQ start(String... queues) throws Exception {
        return HornetQBroker.start(queues);
    }

    /**
     * Drops the idle pooled connections to the broker, which are dead once the broker of an earlier
     * test has stopped (and will be once this one has).
     */
    public static void refreshPool() throws Exception {
        ConnectionFactory factory = JmsFactory.getInstance().getConnectionFactory();
        if (factory instanceof AtomikosConnectionFactoryBean) {
            ((AtomikosConnectionFactoryBean) factory).refreshPool();
        }
    }
}
