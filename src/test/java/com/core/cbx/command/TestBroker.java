package com.core.cbx.command;

import com.core.cbx.jms.JmsFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.jms.ConnectionFactory;

import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.core.config.Configuration;
import org.hornetq.core.config.CoreQueueConfiguration;
import org.hornetq.core.config.impl.ConfigurationImpl;
import org.hornetq.core.remoting.impl.netty.NettyAcceptorFactory;
import org.hornetq.core.remoting.impl.netty.TransportConstants;
import org.hornetq.core.server.embedded.EmbeddedHornetQ;

import com.atomikos.jms.AtomikosConnectionFactoryBean;

/**
 * The JMS broker of the command tests: a HornetQ server on localhost:5445, where the "JMS Settings"
 * rows of data.sql point, with the given queues.
 */
public final class TestBroker {

    private TestBroker() {
    }

    public static EmbeddedHornetQ start(String... queues) throws Exception {
        File dir = Files.createTempDirectory("broker").toFile();
        Configuration config = new ConfigurationImpl();
        config.setPersistenceEnabled(false);
        config.setSecurityEnabled(false);
        config.setJMXManagementEnabled(false);
        config.setClusterPassword(UUID.randomUUID().toString());
        config.setJournalDirectory(new File(dir, "journal").getPath());
        config.setBindingsDirectory(new File(dir, "bindings").getPath());
        config.setPagingDirectory(new File(dir, "paging").getPath());
        config.setLargeMessagesDirectory(new File(dir, "large").getPath());
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(TransportConstants.HOST_PROP_NAME, "localhost");
        params.put(TransportConstants.PORT_PROP_NAME, 5445);
        config.getAcceptorConfigurations().add(new TransportConfiguration(NettyAcceptorFactory.class.getName(), params));
        for (String queue : queues) {
            // a JMS queue of a HornetQ client is the core queue "jms.queue.<name>"
            config.getQueueConfigurations().add(
                    new CoreQueueConfiguration("jms.queue." + queue, "jms.queue." + queue, null, false));
        }
        EmbeddedHornetQ server = new EmbeddedHornetQ();
        server.setConfiguration(config);
        server.start();
        return server;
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
