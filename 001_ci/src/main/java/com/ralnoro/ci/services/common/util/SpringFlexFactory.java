package com.ralnoro.ci.services.common.util;

import flex.messaging.FactoryInstance;
import flex.messaging.FlexContext;
import flex.messaging.FlexFactory;
import flex.messaging.FlexSession;
import flex.messaging.config.ConfigMap;

/**
 * The BlazeDS factory of the destinations that are beans of the services' Spring context: a
 * destination's source names its bean, and a destination of session scope keeps the bean it got
 * for each Flex session.
 */
public class SpringFlexFactory implements FlexFactory {

    public void initialize(String id, ConfigMap properties) {
    }

    public FactoryInstance createFactoryInstance(String id, ConfigMap properties) {
        FactoryInstance instance = new FactoryInstance(this, id, properties);
        // The source defaults to the destination id, so a bean named like its destination needs no
        // source property.
        instance.setSource(properties.getPropertyAsString(SOURCE, id));
        // Without a scope, every call looks the bean up again.
        instance.setScope(properties.getPropertyAsString(SCOPE, SCOPE_REQUEST));
        return instance;
    }

    public Object lookup(FactoryInstance instance) {
        if (!SCOPE_SESSION.equals(instance.getScope())) {
            return ContextHolder.getBean(instance.getSource());
        }
        FlexSession session = FlexContext.getFlexSession();
        // Keyed by destination id, so two session-scoped destinations keep separate beans.
        String key = getClass().getName() + "." + instance.getId();
        // Locking the session makes get-or-create one step, so concurrent requests of a session
        // share one bean.
        synchronized (session) {
            Object bean = session.getAttribute(key);
            if (bean == null) {
                bean = ContextHolder.getBean(instance.getSource());
                session.setAttribute(key, bean);
            }
            return bean;
        }
    }
}
