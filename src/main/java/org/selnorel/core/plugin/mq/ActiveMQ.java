/*
 * Wraps an ActiveMQ broker with Spring JMS. init must run first to store the credentials and
 * broker URL, and addListener must run before start. start builds one caching connection factory,
 * then one started listener container per registered queue or topic name. Sends use JmsTemplates
 * built on that factory: queue sends are persistent with a ten-second reply wait, while topic
 * sends are non-persistent. stop shuts the containers and factory once and sets the closed flag,
 * which makes every send throw until start runs again. result answers a request on its reply-to
 * destination.
 */
package org.selnorel.core.plugin.mq;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.spring.ActiveMQConnectionFactory;
import org.selnorel.core.lang.AbstractPlugin;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.listener.SessionAwareMessageListener;

public class ActiveMQ extends AbstractPlugin {

    static final Log log = LogFactory.get(ActiveMQ.class);
    /**
     * Shared by the listener containers and every send template; null until start.
     */
    CachingConnectionFactory cachingConnectionFactory;

    private Map<String, JmsTemplate> queueJmsTemplate = new HashMap<>();
    /**
     * Keyed by destination name, so adding a listener for a name already present replaces it; only
     * start reads these maps.
     */
    private Map<String, SessionAwareMessageListener> queueListeners = new HashMap<>();
    private Map<String, JmsTemplate> topicJmsTemplate = new HashMap<>();
    private Map<String, SessionAwareMessageListener> topicListeners = new HashMap<>();
    /**
     * Filled by start and shut down one by one in stop.
     */
    private List<DefaultMessageListenerContainer> listenerContainer = new ArrayList<>();

    private String userName;
    private String password;
    private String brokerUrl;

    /**
     * Set by init; start throws IllegalArgumentException while it is false.
     */
    private boolean init = false;

    /**
     * Set by stop and cleared by start; while set, the send methods throw.
     */
    private volatile boolean isClose  = false;

    public void init(String userName,String password,String brokerUrl){
        this.userName = userName;
        this.password = password;
        this.brokerUrl = brokerUrl;

        init = true;
    }

    /**
     * start reads the listener maps once, so a listener added after start is never attached; the
     * topic flag picks the map.
     */
    public void addListener(boolean topic,String queueName,SessionAwareMessageListener Listener){

        if(topic) {
            topicListeners.put(queueName, Listener);
        }else {
            queueListeners.put(queueName, Listener);
        }
    }

    @Override
    public boolean start() {
        if (!init) {
            throw new IllegalArgumentException("Plugin No initialization");
        }
        isClose = false;
        ActiveMQConnectionFactory connectionFactory =
                new ActiveMQConnectionFactory();
        connectionFactory.setBrokerURL(brokerUrl);
        connectionFactory.setUserName(userName);
        connectionFactory.setPassword(password);
        // Producers return without waiting for the broker to acknowledge each send.
        connectionFactory.setUseAsyncSend(true);

        cachingConnectionFactory =
                new CachingConnectionFactory(connectionFactory);
        // Up to eight JMS sessions are cached for reuse across sends and listeners.
        cachingConnectionFactory.setSessionCacheSize(8);


        for(Map.Entry<String,SessionAwareMessageListener> e : queueListeners.entrySet()){
            DefaultMessageListenerContainer listener = new DefaultMessageListenerContainer();

            listener.setConnectionFactory(cachingConnectionFactory);
            listener.setDestinationName(e.getKey());

            listener.setMessageListener(e.getValue());
            listener.setPubSubDomain(false);
            // initialize prepares the container and start begins receiving; setPubSubDomain(false)
            // makes the name resolve to a queue.
            listener.initialize();
            listener.start();

            listenerContainer.add(listener);

        }

        for(Map.Entry<String,SessionAwareMessageListener> e : topicListeners.entrySet()){
            DefaultMessageListenerContainer listener = new DefaultMessageListenerContainer();

            listener.setConnectionFactory(cachingConnectionFactory);
            listener.setDestinationName(e.getKey());

            listener.setMessageListener(e.getValue());
            // true resolves the name as a topic, so every subscriber gets each message.
            listener.setPubSubDomain(true);
            listener.initialize();
            listener.start();

            listenerContainer.add(listener);
        }

        return true;
    }

    public boolean isClose(){
        return isClose;
    }

    @Override
    public boolean stop() {
        // The flag makes a second stop do nothing; a stop before any start only sets the flag,
        // since no container exists and the factory is null.
        if(!isClose) {
            for (DefaultMessageListenerContainer defaultMessageListenerContainer : listenerContainer) {
                defaultMessageListenerContainer.shutdown();
            }
            if (cachingConnectionFactory != null) {
                cachingConnectionFactory.destroy();
            }
            isClose = true;
        }
        return true;
    }

    /**
     * The topic flag picks a topic or queue template; convertAndSend passes a Message through
     * as-is to the template's default destination.
     */
    public void asynSendMessage(boolean topic,String queueName,Message msg) throws JMSException{
        if(isClose){
            throw new JMSException("MQ is closed!");
        }
        JmsTemplate jmsTemplate = null;
        if(topic){
            jmsTemplate = topicJmsTemplate.get(queueName);
            if(jmsTemplate == null){
                jmsTemplate = createTopicJmsTemplate(queueName);
            }
        }else {
            jmsTemplate = queueJmsTemplate.get(queueName);
            if (jmsTemplate == null) {
                jmsTemplate = createQueueJmsTemplate(queueName);
            }
        }

        jmsTemplate.convertAndSend(msg);
    }

    /**
     * sendAndReceive sends msg with a temporary reply destination and waits up to the queue
     * template's 10000 ms receive timeout. A null reply means the wait ran out and becomes a
     * JMSException; otherwise the reply goes to replyListen on the calling thread.
     */
    public void syncSendMessage(String queueName,Message msg,MessageListener replyListen) throws JMSException {
        if(isClose){
            throw new JMSException("MQ is closed!");
        }
        JmsTemplate jmsTemplate = queueJmsTemplate.get(queueName);
        if(jmsTemplate == null){
            jmsTemplate = createQueueJmsTemplate(queueName);
        }
        Message message = jmsTemplate.sendAndReceive((session)-> msg);
        if(message == null){
            throw new JMSException("receive timeout!");
        }
        replyListen.onMessage(message);
    }

    /**
     * Same request and reply as the listener form, but the reply is returned to the caller.
     */
    public Message syncSendMessage(String queueName,Message msg) throws JMSException {
        if(isClose){
            throw new JMSException("MQ is closed!");
        }
        JmsTemplate jmsTemplate = queueJmsTemplate.get(queueName);
        if(jmsTemplate == null){
            jmsTemplate = createQueueJmsTemplate(queueName);
        }
        Message message = jmsTemplate.sendAndReceive((session)-> msg);
        if(message == null){
            throw new JMSException("receive timeout!");
        }
        return message;
    }

    /**
     * Builds a BytesMessage that carries the request's correlation ID and lets consumer fill it.
     * It then sends the message to the request's reply-to destination. Any failure is only logged,
     * so a requester using syncSendMessage then ends in its receive timeout.
     */
    public void result(Session session,Message req, Consumer<Message> consumer){

        try {
            // A producer with no destination can send to whichever destination send names.
            MessageProducer producer = session.createProducer(null);
            BytesMessage resp = session.createBytesMessage();
            resp.setJMSCorrelationID(req.getJMSCorrelationID());
            consumer.accept(resp);
            producer.send(req.getJMSReplyTo(),resp);
        }catch (Exception e){
            log.error(e);
        }

    }

    private JmsTemplate createTopicJmsTemplate(String queueName){
        JmsTemplate jmsTemplate = new JmsTemplate(cachingConnectionFactory);
        jmsTemplate.setDefaultDestinationName(queueName);
        jmsTemplate.setPubSubDomain(true);
        jmsTemplate.setExplicitQosEnabled(true);
        // Topic messages are not persisted; explicit QoS must be enabled for this delivery mode to
        // take effect.
        jmsTemplate.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        jmsTemplate.setSessionAcknowledgeMode(Session.AUTO_ACKNOWLEDGE);
        return jmsTemplate;
    }

    private JmsTemplate createQueueJmsTemplate(String queueName){
        JmsTemplate jmsTemplate = new JmsTemplate(cachingConnectionFactory);
        jmsTemplate.setDefaultDestinationName(queueName);
        jmsTemplate.setPubSubDomain(false);
        jmsTemplate.setExplicitQosEnabled(true);
        // Queue messages are persisted by the broker; the 10000 ms receive timeout bounds how long
        // syncSendMessage waits for a reply.
        jmsTemplate.setDeliveryMode(DeliveryMode.PERSISTENT);
        jmsTemplate.setSessionAcknowledgeMode(Session.AUTO_ACKNOWLEDGE);
        jmsTemplate.setReceiveTimeout(10000);
        return jmsTemplate;
    }


}
