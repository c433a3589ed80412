package com.core.cbx.jms;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.transaction.TransactionManager;

import java.util.Enumeration;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * JMS utility to close the jms objects, and log the jms Exceptions.
 *
 */
public final class JMSUtility {
    
    /**
     * The logger of this class.
     */
    private static final CNTLogger LOGGER = LogFactory.getLogger(JMSUtility.class);
    /**
     * min priority.
     */
    public static final int JMS_MIN_PRIORITY = 0;
    /**
     * norm priority.
     */
    public static final int JMS_NORM_PRIORITY = 4;
    /**
     * max priority.
     */
    public static final int JMS_MAX_PRIORITY = 9;
    
    //--- Private constructor to avoid instantiation ---

    /**
     * Constructor.
     */
    private JMSUtility() {
    }
    
    //--- Public Methods ---

    /**
     * Close Connection.
     * @param conn Connection The Connection object.
     * @return boolean true if close successfully, otherwise return false.
     */
    public static boolean close(Connection conn) {
        boolean result = Boolean.FALSE;
        boolean isInTransaction = TransactionManager.isInTransaction();
        // A connection registered with the TransactionManager is left open while its transaction
        // lasts (false is returned); the transaction closes it when it ends.
        if (conn != null && !(isInTransaction && containsJMSConn(conn))) {
            try {
                conn.close();
                result = Boolean.TRUE;
            } catch (JMSException e) {
                LOGGER.error("01070012", "Failed to close JMS connection", e);
            }
        }
        return result;
    }
    
    /**
     * Close Session and Connection.
     * The session is only closed if the connection was closed.
     * @param conn Connection the Connection object.
     * @param session Session the Session object.
     */
    public static void close(Connection conn, Session session) {
        // The session is closed only when the connection close succeeded, so the session of a
        // connection held by a transaction stays open too.
        boolean closed = JMSUtility.close(conn);
        if (closed && session != null) {
            try {
                session.close();
            } catch (JMSException e) {
                LOGGER.error("01070013", "Failed to close JMS session", e);
            }
        }
    }
    
    /**
     * Close Consumer, Session and Connection.
     * @param conn Connection the Connection object.
     * @param session Session the Session object.
     * @param messageConsumer MessageConsumer the JMS MessageConsumer.
     */
    public static void close(Connection conn, Session session, MessageConsumer messageConsumer) {
        // The consumer is closed before the session and connection, and it is closed even when the
        // connection stays open inside a transaction.
        close(messageConsumer);
        close(conn, session);
    }
    
    /**
     * Close Producer, Session and Connection.
     * @param conn Connection the Connection object.
     * @param session Session the Session object.
     * @param messageProducer MessageProducer the JMS MessageProducer.
     */
    public static void close(Connection conn, Session session, MessageProducer messageProducer) {
        // The producer is closed first, whatever happens to the connection afterwards.
        close(messageProducer);
        close(conn, session);
    }
    
    /**
     * Close Browser, Session and Connection.
     * @param conn Connection the Connection object.
     * @param session Session the Session object.
     * @param queueBrowser QueueBrowser the JMS QueueBrowser.
     */
    public static void close(Connection conn, Session session, QueueBrowser queueBrowser) {
        // The browser is closed first, whatever happens to the connection afterwards.
        close(queueBrowser);
        close(conn, session);
    }
    
    /**
     * Close Consumer, Producer, Session and Connection.
     * @param conn Connection The Connection object.
     * @param session Session the Session object.
     * @param messageConsumer MessageConsumer MessageConsumer object.
     * @param messageProducer MessageProducer the JMS MessageProducer.
     */
    public static void close(Connection conn, Session session, MessageConsumer messageConsumer,
            MessageProducer messageProducer) {
        
        // The producer and consumer are closed before the session and connection; each close logs
        // its own failure and never throws.
        close(messageProducer);
        close(messageConsumer);
        close(conn, session);
    }
    
    /**
     * Close Consumer and Producer.
     * @param messageConsumer MessageConsumer Consumer The MessageConsumer object.
     * @param messageProducer MessageProducer the JMS MessageProducer.
     */
    public static void close(MessageConsumer messageConsumer, MessageProducer messageProducer) {
        // Both are closed independently, so a failure on the producer does not stop the consumer
        // from being closed.
        close(messageProducer);
        close(messageConsumer);
    }
    
    /**
     * Close Consumer.
     * @param messageConsumer MessageConsumer Consumer The MessageConsumer object.
     */
    public static void close(MessageConsumer messageConsumer) {
        // A null consumer is ignored; a close failure is logged, not rethrown.
        if (messageConsumer != null) {
            try {
                messageConsumer.close();
            } catch (JMSException e) {
                LOGGER.error("01070012", "Failed to close JMS message consumer", e);
            }
        }
    }
    
    /**
     * Close Producer.
     * @param messageProducer MessageProducer producer The MessageProducer object.
     */
    public static void close(MessageProducer messageProducer) {
        // A null producer is ignored; a close failure is logged, not rethrown.
        if (messageProducer != null) {
            try {
                messageProducer.close();
            } catch (JMSException e) {
                LOGGER.error("01070016", "Failed to close JMS message producer", e);
            }
        }
    }
    
    /**
     * Close Browser.
     * @param queueBrowser QueueBrowser queueBrowser The QueueBrowser object.
     */
    public static void close(QueueBrowser queueBrowser) {
        // A null browser is ignored; a close failure is logged, not rethrown.
        if (queueBrowser != null) {
            try {
                queueBrowser.close();
            } catch (JMSException e) {
                LOGGER.error("01070013", "Failed to close JMS message browser", e);
            }
        }
    }

    /**
     * Builds a string of the message header info and properties.
     *
     * @param message message
     * @return the message header info and properties
     * @throws javax.jms.JMSException
     * <ul>
     *     <li>message="class.name=" + message.getClass().getName() <br>
     *     + ", JMSCorrelationID=" + message.getJMSCorrelationID() <br>
     *     + ", JMSDeliveryMode=" + message.getJMSDeliveryMode() <br>
     *     + ", JMSDestination=" + (destination instanceof Queue ? "queue:" + queueName : "topic:" + topicName) <br>
     *     + ", JMSExpiration=" + message.getJMSExpiration() <br>
     *     + ", JMSMessageID=" + message.getJMSMessageID() <br>
     *     + ", JMSPriority=" + message.getJMSPriority() <br>
     *     + ", JMSRedelivered=" + message.getJMSRedelivered() <br>
     *     + ", JMSReplyTo=" + message.getJMSReplyTo() <br>
     *     + ", JMSTimestamp=" + message.getJMSTimestamp() <br>
     *     + ", JMSType=" + message.getJMSType() <br>
     *     + ", property[" + name + "]=" + value <br>
     *     + " {" + value.getClass().getName() + "}" <br>
     * </li>
     * </ul>
     */
    public static String messageToString(Message message) throws JMSException {
        // Log message header info
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("class.name=").append(message.getClass().getName());
        sbuf.append(", JMSCorrelationID=");
        sbuf.append(message.getJMSCorrelationID());
        sbuf.append(", JMSDeliveryMode=");
        sbuf.append(message.getJMSDeliveryMode());
        sbuf.append(", JMSDestination=");
        // Any destination that is not a Queue is cast to Topic, so a null destination or another
        // Destination type throws here.
        sbuf.append((message.getJMSDestination() instanceof Queue)
            ? "queue:" + ((Queue) message.getJMSDestination()).getQueueName()
            : "topic:" + ((Topic) message.getJMSDestination()).getTopicName());
        sbuf.append(", JMSExpiration=");
        sbuf.append(message.getJMSExpiration());
        sbuf.append(", JMSMessageID=");
        sbuf.append(message.getJMSMessageID());
        sbuf.append(", JMSPriority=");
        sbuf.append(message.getJMSPriority());
        sbuf.append(", JMSRedelivered=");
        sbuf.append(message.getJMSRedelivered());
        sbuf.append(", JMSReplyTo=");
        sbuf.append(message.getJMSReplyTo());
        sbuf.append(", JMSTimestamp=");
        sbuf.append(message.getJMSTimestamp());
        sbuf.append(", JMSType=");
        sbuf.append(message.getJMSType());
        Enumeration propertyNames = message.getPropertyNames();
        String propertyName;
        while (propertyNames.hasMoreElements()) {
            propertyName = (String) propertyNames.nextElement();
            Object propertyValue = message.getObjectProperty(propertyName);
            sbuf.append(", property[").append(propertyName).append("]");
            sbuf.append("=").append(propertyValue);
            // The class name is added only for non-String, non-null values, for example
            // "property[count]=3 {java.lang.Integer}".
            if (!(propertyValue instanceof String)) {
                if (propertyValue != null) {
                    sbuf.append(" {");
                    sbuf.append(propertyValue.getClass().getName());
                    sbuf.append("}");
                }
            }
        }
        return sbuf.toString();
    }

    /**
     * Matches by reference identity against the connections held by the TransactionManager, not by
     * equals.
     */
    private static boolean containsJMSConn(Connection conn) {
        boolean result = Boolean.FALSE;
        for (Connection jmsConn : TransactionManager.getJmsConnections().values()) {
            // The loop stops at the first identical instance; an empty registry yields false.
            result = jmsConn == conn;
            if (result) {
                break;
            }
        }
        return result;
    }
}
