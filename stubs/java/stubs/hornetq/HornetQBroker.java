/*
 * Starter of the JMS broker, for tests and local runs only.
 *
 * The HornetQ server (org.hornetq:hornetq-server) has no runnable start of its own; this starts it
 * where the "JMS Settings" rows of db/data.sql point (a Netty acceptor on localhost:5445), without
 * persistence or security, with the queues named on the command line. A JMS queue of a HornetQ
 * client is the core queue "jms.queue.<name>", and HornetQ 2.4 creates none on demand:
 *
 *     java stubs.hornetq.HornetQBroker Router,event,...
 *
 * runs until the process is killed.
 */
package stubs.hornetq;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.core.config.Configuration;
import org.hornetq.core.config.CoreQueueConfiguration;
import org.hornetq.core.config.impl.ConfigurationImpl;
import org.hornetq.core.remoting.impl.netty.NettyAcceptorFactory;
import org.hornetq.core.remoting.impl.netty.TransportConstants;
import org.hornetq.core.server.embedded.EmbeddedHornetQ;

public final class HornetQBroker {

    private HornetQBroker() {
    }

    public static void main(String[] args) throws Exception {
        start(args);
        Thread.currentThread().join();
    }

    /**
     * Starts the broker with a queue for each name; an argument may hold several names separated
     * by commas.
     */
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
        for (String arg : queues) {
            for (String queue : arg.split(",")) {
                config.getQueueConfigurations().add(
                        new CoreQueueConfiguration("jms.queue." + queue, "jms.queue." + queue, null, false));
            }
        }
        EmbeddedHornetQ server = new EmbeddedHornetQ();
        server.setConfiguration(config);
        server.start();
        return server;
    }
}
