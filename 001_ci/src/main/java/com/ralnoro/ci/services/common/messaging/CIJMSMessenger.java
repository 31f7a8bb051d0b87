package com.ralnoro.ci.services.common.messaging;

import edu.umd.cs.findbugs.annotations.NonNull;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Contains code for publishing messages to the CI JMS topics.
 */
public class CIJMSMessenger 
{
	/**
	 * JNDI names below are looked up relative to "java:comp/env".
	 */
	public static final String JMS_TOPIC_CONN_FACTORY = "jms/CITopicConnectionFactory";
    public static final String JMS_QUEUE_CONN_FACTORY = "jms/CIQueueConnectionFactory";
	public static final String TOPIC_CLIENT_EVENT = "jms/CIClientEvent";
	public static final String TOPIC_INTERNAL_EVENT = "jms/CIInternalEvent"; // These are used for messages within CI.
	
    /**
     * Message property name carrying the originating application ID of an event.
     */
    public static final String MSG_APPLICATION_ID = "CIApplicationID"; // standard for indicating the originating application ID for an event
	
	private TopicConnection topicConnection;
	private TopicSession topicSession;
	private TopicPublisher publisher;
	
	private CIJMSMessenger()
	{
	}
	
	
	/**
	 * Returns a messenger already connected and started on the client event topic; the caller must
	 * call disconnect when done.
	 */
	public static CIJMSMessenger getClientConnection() throws JMSException
	{
		CIJMSMessenger rv = new CIJMSMessenger();
		rv.connect(TOPIC_CLIENT_EVENT);
		return rv;
	}
	
	
	/**
	 * Same as getClientConnection, but publishes to the internal event topic.
	 */
	public static CIJMSMessenger getInternalConnection() throws JMSException
	{
		CIJMSMessenger rv = new CIJMSMessenger();
		rv.connect(TOPIC_INTERNAL_EVENT);
		return rv;
	}

	
	/**
	 * Opens a connection to the JMS.
	 * @param jmsDestination - JMS Topic requested, cannot be null
	 */
	private void connect(@NonNull String jmsDestination) throws JMSException
	{
		try
		{
			InitialContext context = new InitialContext();
			Context myEnv = (Context)context.lookup( "java:comp/env" );
			ConnectionFactory factory = (ConnectionFactory) myEnv.lookup(JMS_TOPIC_CONN_FACTORY);
			Topic topic = (Topic) myEnv.lookup(jmsDestination);
			// Non-transacted with auto-acknowledge, so each publish is sent immediately with no
			// commit step.
			topicConnection = (TopicConnection) factory.createConnection();
			topicSession = topicConnection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
			publisher = topicSession.createPublisher(topic);
			topicConnection.start();
		} catch (NamingException e)
		{
			// Lookup failures are rethrown unchecked so callers only need to handle JMSException.
			throw new RuntimeException("Naming Exception", e);
		}
	}
	
	
	/**
	 * Closes connection to JMS.
	 */
	public void disconnect() throws JMSException
	{
		// The session is closed before the connection. The fields are not reset, so connected()
		// stays true after this call, and later publish calls fail in the JMS layer rather than
		// with IllegalStateException.
		if (topicSession != null) topicSession.close();
		if (topicConnection != null) topicConnection.close();
	}
	
	
	/**
	 * Creates an empty ObjectMessage ready to be populated and published to JMS.
	 * 
	 * @return ObjectMessage that can be published.
	 */
	public ObjectMessage createObjectMessage() throws JMSException
	{
		if (!connected()) throw new IllegalStateException("Not connected to JMS");
		ObjectMessage rv = topicSession.createObjectMessage();
		return rv;
	}
	
	
	/**
	 * Publishes a message to JMS
	 * 
	 * @param message to be published.
	 */
	public void publish(Message message) throws JMSException
	{
		if (!connected()) throw new IllegalStateException("Not connected to JMS");
		// Uses the publisher created in connect, so messages always go to the topic chosen by the
		// factory method.
		publisher.publish(message);
	}
	
	
	/**
	 * Publishes a message to JMS and closes the connection after the publish is 
	 * complete.
	 * 
	 * @param message to be published.
	 */
	public void publishAndDisconnect(Message message) throws JMSException
	{
		try
		{
			publish(message);
		} finally
		{
			// Disconnects even when publish throws; an exception from disconnect then replaces the
			// publish exception.
			disconnect();
		}
	}
	
	
	private boolean connected()
	{
		// Only the connection is checked; it is set in connect before the session and publisher,
		// so a half-failed connect can still report true.
		return (topicConnection != null);
	}

}
