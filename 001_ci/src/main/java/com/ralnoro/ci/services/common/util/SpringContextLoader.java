package com.ralnoro.ci.services.common.util;

import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Loads the services' Spring context and hands it to ContextHolder.
 */
public class SpringContextLoader {

    /**
     * @param location for example "classpath:spring-config/ci-services-bootstrap-context.xml"
     */
    public static void loadContext(String location) {
        // Each call builds a new context and replaces the one ContextHolder holds.
        ContextHolder.setContext(new GenericXmlApplicationContext(location));
    }
}
