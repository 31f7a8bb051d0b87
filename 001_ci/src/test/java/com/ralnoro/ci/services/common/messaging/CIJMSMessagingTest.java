/*
 * Binds an in-JVM ActiveMQ connection factory and a topic into a mock JNDI context under
 * java:comp/env names, then opens three consumers on that topic: one unfiltered and two whose
 * selectors test the application id property. One ObjectMessage tagged APP1 is published; the
 * unfiltered and APP1 consumers must receive its payload while the APP2 consumer gets nothing.
 * Closing the consumers and deactivating JNDI happen in a finally block, so they run even when an
 * assertion fails, and the last check then looks at the broker's state.
 */
package com.ralnoro.ci.services.common.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.jupiter.api.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

@SuppressWarnings("deprecation")
class CIJMSMessagingTest {

    /**
     * Puts each message's payload on the queue; a JMSException while reading the object is queued
     * in its place, so the failure surfaces as a wrong value in the test thread instead of being
     * lost on the listener's thread.
     */
    private static MessageListener into(BlockingQueue<Object> received) {
        return message -> {
            try {
                received.add(((ObjectMessage) message).getObject());
            } catch (JMSException e) {
                received.add(e);
            }
        };
    }

    @Test
    void publishedMessageReachesUnfilteredAndMatchingFilteredConsumersOnly() throws Exception {
        SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
        jndi.bind("java:comp/env/" + CIJMSMessenger.JMS_TOPIC_CONN_FACTORY,
                new ActiveMQConnectionFactory("vm://ci?broker.persistent=false&broker.useJmx=false"));
        jndi.bind("java:comp/env/" + CIJMSMessenger.TOPIC_CLIENT_EVENT, new ActiveMQTopic("CIClientEvent"));

        BlockingQueue<Object> all = new LinkedBlockingQueue<>();
        BlockingQueue<Object> app1 = new LinkedBlockingQueue<>();
        BlockingQueue<Object> app2 = new LinkedBlockingQueue<>();
        CIJMSConsumer unfiltered = CIJMSConsumer.newUnfilteredConsumer(into(all), CIJMSMessenger.TOPIC_CLIENT_EVENT);
        CIJMSConsumer matching = CIJMSConsumer.newFilteredConsumer(into(app1),
                CIJMSMessenger.MSG_APPLICATION_ID + " = 'APP1'", CIJMSMessenger.TOPIC_CLIENT_EVENT);
        CIJMSConsumer other = CIJMSConsumer.newFilteredConsumer(into(app2),
                CIJMSMessenger.MSG_APPLICATION_ID + " = 'APP2'", CIJMSMessenger.TOPIC_CLIENT_EVENT);
        // Kept so the final assertion can check the broker's state once every consumer has been
        // closed.
        BrokerService broker = BrokerRegistry.getInstance().lookup("ci");
        try {
            CIJMSMessenger messenger = CIJMSMessenger.getClientConnection();
            ObjectMessage message = messenger.createObjectMessage();
            message.setObject("campaign 42 saved");
            message.setStringProperty(CIJMSMessenger.MSG_APPLICATION_ID, "APP1");
            // The closing check needs every connection gone, including the one the messenger
            // opened to publish.
            messenger.publishAndDisconnect(message);

            // Delivery happens on the consumers' listener threads, so the test waits up to 10
            // seconds for each payload.
            assertEquals("campaign 42 saved", all.poll(10, TimeUnit.SECONDS));
            assertEquals("campaign 42 saved", app1.poll(10, TimeUnit.SECONDS));
            // A message that should never arrive can only be shown absent by waiting; the
            // one-second wait bounds that time.
            assertNull(app2.poll(1, TimeUnit.SECONDS));
        } finally {
            unfiltered.close();
            matching.close();
            other.close();
            jndi.deactivate();
        }
        // the broker in this JVM stops with the last connection closed
        assertTrue(broker.isStopped() || broker.isStopping(), "a closed consumer keeps no connection");
    }
}
