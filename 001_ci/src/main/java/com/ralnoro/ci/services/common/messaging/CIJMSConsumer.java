package com.ralnoro.ci.services.common.messaging;

import edu.umd.cs.findbugs.annotations.NonNull;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Utility component used for consuming JMS messages.
 */
public class CIJMSConsumer 
{
    private TopicConnection topicConnection;
    private TopicSession topicSession;
    private TopicSubscriber topicSubscriber;
    private MessageListener listener;
    
    /**
     * Creates a new CIJMSConsumer which is responsible for connecting to the given JMS topic and
     * receiving messages. The topic and the "jms/CITopicConnectionFactory" connection factory are
     * looked up in the "java:comp/env" naming context.
     * 
     * @param listener - The receiver of messages from the JMS topic, cannot be null.
     * @param jmsTopicName - The JMS topic this method is to subscribe to
     * @param filter - A message selector on the topic, may be null
     * @throws NamingException
     * @throws JMSException
     */
    private CIJMSConsumer(@NonNull MessageListener listener, String jmsTopicName, String filter) throws NamingException, JMSException
    {
        this.listener = listener;
        InitialContext context = new InitialContext();
        Context myEnv = (Context)context.lookup( "java:comp/env" );
        Topic topic = (Topic) myEnv.lookup(jmsTopicName);
        ConnectionFactory factory = (ConnectionFactory) myEnv.lookup(CIJMSMessenger.JMS_TOPIC_CONN_FACTORY);
        // The factory name is fixed here; only the topic name comes from the caller, and both
        // names resolve relative to "java:comp/env".
        topicConnection = (TopicConnection)factory.createConnection();
        try {
        // Non-transacted with auto-acknowledge, so each message counts as consumed once the
        // listener returns from onMessage.
        topicSession = topicConnection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);  
        // A null filter subscribes to every message on the topic; otherwise the selector is passed
        // with noLocal false, so messages published on this same connection are still delivered.
        if (null == filter)
        	topicSubscriber = topicSession.createSubscriber(topic);
        else
        	topicSubscriber = topicSession.createSubscriber(topic, filter, false);
        // The listener is set before start() so no message is delivered before a handler is in
        // place.
        topicSubscriber.setMessageListener(listener);
        topicConnection.start();
        } catch (JMSException e) {
            // a consumer that cannot be made leaves no connection open
            topicConnection.close();
            throw e;
        }
    }
    
    /**
     * Stops delivery first, then closes the subscriber, the session and the connection, each in its
     * own try so one failure does not skip the rest.
     */
    public void close()
    {
        try
        {
            if (null != topicConnection)
                topicConnection.stop();
        }
        catch (JMSException ignore) {ignore.printStackTrace();}
        
        try
        {
            if (null != topicSubscriber)
                topicSubscriber.close();
        }
        catch (JMSException ignore) {ignore.printStackTrace();}

        try
        {
            if (null != topicSession)
                topicSession.close();
        }
        catch (JMSException ignore) {ignore.printStackTrace();}

        try
        {
            if (null != topicConnection)
                topicConnection.close();
        }
        catch (JMSException ignore) {ignore.printStackTrace();}
    }
    
    
    /**
     * Creates a new JMS Consumer, associates it to the given topic
     * and assigns the incoming MessageListener to be the handler for all 
     * received messages.
     * 
     * @param listener - MessageListener that will process the incoming messages.
     * @param jmsTopicName - The JMS topic to subscribe to
     */
    @NonNull
    public static  CIJMSConsumer newUnfilteredConsumer(@NonNull MessageListener listener, @NonNull String jmsTopicName) throws NamingException, JMSException
    {
    	// A null filter selects the unfiltered subscriber.
    	CIJMSConsumer rv = new CIJMSConsumer(listener, jmsTopicName, null);
        return rv;
    }
    
    /**
     * Creates a new JMS Consumer, associates it to the given topic
     * and sets a selector filter to be used for this consumer.  All incoming
     * JMS messages will be tested to see whether they match the filter.  If not,
     * the message is ignored and will not be passed to the message listener.
     * 
     * @param listener - MessageListener that will process the incoming messages.
     * @param jmsFilter - A message selector that reduces the messages being
     *                    received.
     * @param jmsTopicName - The JMS topic to subscribe to
     */
    @NonNull
    public static CIJMSConsumer newFilteredConsumer(@NonNull MessageListener listener, @NonNull String jmsFilter, @NonNull String jmsTopicName) throws NamingException, JMSException
    {
        // The argument order differs from the public signature: the topic name comes before the
        // filter in the constructor.
        CIJMSConsumer rv = new CIJMSConsumer(listener, jmsTopicName, jmsFilter);
        return rv;
    }
}
