/*
 * Supplies a JMS XA connection factory for HornetQ: setParameters stores a configuration map, and
 * getConnectionFactory reads the nested transport settings from it to build a Netty-connected
 * factory without high availability.
 */
package com.core.cbx.jms.hornetq;

import com.core.cbx.jms.CustomConnectionFactory;

import java.util.Map;

import javax.jms.ConnectionFactory;

import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.jms.HornetQJMSClient;
import org.hornetq.api.jms.JMSFactoryType;
import org.hornetq.jms.client.HornetQConnectionFactory;

public class HornetQXAConnectionFactory implements CustomConnectionFactory {
    private static final String KEY_HORNETQ = "hornetq";
    private static final String CLASS_NAME = "org.hornetq.core.remoting.impl.netty.NettyConnectorFactory";

    private Map<String, Object> parameters;

    public void setParameters(Map<String, Object> parameters) {
        // A null map is ignored, so any map set earlier stays in place.
        if (parameters != null) {
            this.parameters = parameters;
        }
    }

    @Override
    public ConnectionFactory getConnectionFactory() {
        // Requires setParameters to have been given a map first; the entry under the hornetq key
        // must be a Map, or the cast throws.
        Map<String, Object> config = (Map<String, Object>) parameters.get(KEY_HORNETQ);
        TransportConfiguration tc = new TransportConfiguration(CLASS_NAME, config);
        // Each call creates a new factory.
        HornetQConnectionFactory factory = HornetQJMSClient.createConnectionFactoryWithoutHA(JMSFactoryType.XA_CF, tc);
        return (ConnectionFactory) factory;
    }
}
