package com.core.cbx.jms;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.exception.DataException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * jms model get the JMS Connection through JmsFactory.
 * At the same time,it send the TextMessage to the queue.
 * 
 */
public final class JmsModel {
    
    /**
     * The logger of this class.
     */
    private static final CNTLogger LOGGER = LogFactory.getLogger(JmsModel.class);
    
    /** container contains Queues. */
    private static final Map<String, Queue> QUEUE_MAP = Collections.synchronizedMap(new HashMap<String, Queue>());
    
    /** The container where listener Connections will be cached. */
    private static final Map<String, Connection> LISTENER_CONNECTION_MAP = Collections
                                    .synchronizedMap(new HashMap<String, Connection>());
    
    //--- Private constructor to avoid instantiation ---
    
    /**
     * Constructor
     */
    private JmsModel() {
    
    }
    
    //--- Public Methods ---

    /**
     * send TextMessage to the queue.
     * @param message String the message which will send.
     * @param queueAlias String the Name of the queue.
     * @param params Map<String, Object> 
     *    The params which will be set to the TextMessage.
     * @throws DataException DataException
     */
    public static void sendTextMessage(String message, String queueAlias, Map<String, Object> params)
                                                    throws DataException {
        
        // A null or empty message is rejected before any connection is taken.
        if (StringUtils.isEmpty(message)) {
            LOGGER.error("01070041", "message param can not be blank.");
            throw new DataException("01070041", "message param can not be blank.");
        }
        
        if (StringUtils.isEmpty(queueAlias)) {
            LOGGER.error("01070042", "queueAlias param can not be blank.");
            throw new DataException("01070042", "queueAlias param can not be blank.");
        }

        Connection conn = null;
        Session session = null;

        try {
            // Always uses the default mq connection, never a named one.
            conn = JmsFactory.getInstance().getConnection();
            // A transacted session is requested; no commit is called here.
            session = conn.createSession(true, Session.SESSION_TRANSACTED);
            TextMessage msg = session.createTextMessage();
            msg.setText(message);
            // Each entry of params becomes a message property; a null map adds none.
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    msg.setObjectProperty(entry.getKey(), entry.getValue());
                }
            }
            putMessage(msg, queueAlias, session);
        } catch (JMSException e) {
            LOGGER.error("01070011", "JMSException.", e);
            throw new DataException("01070011", "JMSException.", e);
        } finally {
            // Inside a transaction this does not close the connection or the session.
            JMSUtility.close(conn, session);
        }
    }
    
    /**
     * send TextMessage to the queue.
     * @param message String  the message which will send.
     * @param queueAlias String  the Name of the queue.
     * @throws DataException DataException
     */
    public static void sendTextMessage(String message, String queueAlias) throws DataException {
        sendTextMessage(message, queueAlias, null);
    }
    
    /**
     * send TextMessage to the queue.
     * @param message Message the message which will send.
     * @param queueAlias String the Name of the queue.
     * @param session Session the JMS Session.
     * @throws DataException DataException
     */
    public static void putMessage(Message message, String queueAlias, Session session) throws DataException {

        MessageProducer mp = null;
        try {

            // A queue is cached under its alias only, so the same alias always gives the same
            // Queue whichever connection sends.
            Queue queue = retrieveQueue(queueAlias, session);
            mp = session.createProducer(queue);
            mp.send(message);

        } catch (JMSException e) {
            LOGGER.error("01070015", "JMSException--can not send message.", e);
            throw new DataException("01070015", "JMSException--can not send message.", e);
        } finally {
            // Only the producer is closed here; the session belongs to the caller.
            JMSUtility.close(mp);
        }
    }
    
    /**
     * get a queue object through connection.
     * this method will create a new connection
     * (including a new session) then get queue object,
     * unless the queue is already cached.
     * @param queueAlias String the alias of Queue
     * @return Queue the Queue Object
     * @throws DataException DataException
     */
    public static Queue retrieveQueue(String queueAlias) throws DataException {
        return retrieveQueue(queueAlias, null);
    }

    /**
     * get a queue object.(if queueAlias is not contained in queue map,then,to
     * get a JMS Connection(through JmsFactory) and session from the session,to
     * create a queue by connection and session,then return the queue.
     * if queueAlias is contained in queue map ,then return the queue directly.
     * @param queueAlias String the alias of Queue
     * @param session Session  the JMS Session
     * @return Queue the Queue Object
     * @throws DataException DataException
     */
    private static Queue retrieveQueue(String queueAlias, Session session) throws DataException {
        Queue queue = null;
        try {            
            String prefix = null;
            
            try {
                // The configured prefix is read on every call, even when the queue is already
                // cached; a null prefix counts as empty.
                prefix = SystemConfigManager.getInstance().getConfigValue("mq.name.prefix");
            } catch (Exception e) {
                LOGGER.error("01070017", "JMSException--can get system config.", e);
                throw new DataException("01070017", "JMSException--can get system config.", e);
            }
            
            // Check and put are separate steps, so two threads may both create the queue; the
            // later put wins.
            if (QUEUE_MAP.containsKey(queueAlias)) {
                queue = QUEUE_MAP.get(queueAlias);
            } else {
                if (session == null) {
                    Session jmsSession = null;
                    Connection conn = null;
                    try {
                        conn = JmsFactory.getInstance().getConnection();
                        jmsSession = conn.createSession(true, Session.SESSION_TRANSACTED);
                        // The queue name is prefix plus alias, for example "dev." plus "orders"
                        // gives "dev.orders".
                        queue = jmsSession.createQueue(StringUtils.defaultString(prefix) + queueAlias);
                    } catch (JMSException e) {
                        LOGGER.error("01070014", "JMSException--can not create queue.", e);
                        throw new DataException("01070014", "JMSException--can not create queue.", e);
                    } finally {
                        // The temporary session and connection are closed once the queue object is
                        // created.
                        JMSUtility.close(conn, jmsSession);
                    }
                } else {
                    queue = session.createQueue(StringUtils.defaultString(prefix) + queueAlias);
                }
                QUEUE_MAP.put(queueAlias, queue);
            }

            return queue;

        } catch (JMSException e) {
            LOGGER.error("01070014", "JMSException--can not create queue.", e);
            throw new DataException("01070014", "JMSException--can not create queue.", e);
        }
    }
    
    /**
     * start to listen the queue.
     *     Create a Connection from JMS Connection Factory,
     *     and then create an auto-acknowledge session from the Connection,
     *     then get the Queue by queue's alias, and then start to listen to
     *     the queue with a MessageListener which you implement it.
     * @param listener MessageListener the MessageListeber which will be used to listen queue.
     * @param queueAlias String the alias of queue.
     * @throws DataException DataException
     */
    public static void startMessageListener(MessageListener listener, String queueAlias) throws DataException {

        // The Connection and Session which used to listen the queue will not be closed.
        Connection conn = null;
        // The session and consumer are not kept anywhere; only the connection is stored for later
        // stopping.
        Session jmsSession = null;

        try {
            // 从连接工厂获得连接
            conn = JmsFactory.getInstance().getConnection();
            // 创建Session会话,这里使用自动确认模式。
            jmsSession = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // 根据消息队列的简称获得消息队列
            Queue queue = retrieveQueue(queueAlias);
            // 定义消息消费者来消费该消息队列
            MessageConsumer jmsConsumer = jmsSession.createConsumer(queue);
            // 定义消息队列默认的消息监听者
            jmsConsumer.setMessageListener(listener);
            // 启动该监听者进行对消息队列的监听
            conn.start();
            // 将连接保存在容器中，之后利用关闭程序将其关闭
            LISTENER_CONNECTION_MAP.put(queueAlias, conn);
            
        } catch (JMSException e) {
            LOGGER.error("01070029", "Can not start container.", e);
            throw new DataException("01070029", "Can not start container.", e);
        } 
        
    }

    /**
     * stop the listener of the queue.
     * 
     * @param queueAlias String the Name of the queue.
     * 
     */
    public static void stopMessageListener(String queueAlias) {
        // Aliases never started are ignored.
        if (LISTENER_CONNECTION_MAP.containsKey(queueAlias)) {
            Connection conn = LISTENER_CONNECTION_MAP.get(queueAlias);
            try {
                // 停止该连接的监听
                conn.stop();
                // 断开该连接
                JMSUtility.close(conn);
                // 将监听队列的信息从队列所在容器中进行删除
                LISTENER_CONNECTION_MAP.remove(queueAlias);
            } catch (Throwable e) {
                // Any error, including from stop, is logged, and the entry then stays in the map.
                LOGGER.error("stopMessageListener()", "Error in stop JMS listener", e);
            }
        }
    } 
}
