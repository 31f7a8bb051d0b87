package com.ralnoro.ci.services.common.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnoro.ci.services.common.config.AppConfigHolder;
import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.svcs.remoting.RemoteInvocationProcessors;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import com.sun.net.httpserver.HttpServer;

import flex.messaging.FlexContext;
import flex.messaging.FlexSession;

import org.junit.jupiter.api.Test;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

/**
 * A Spring HTTP-invoker call carries the client's locale and application configuration to the
 * server's thread.
 */
class RemoteInvocationLocaleTest {

    @Test
    @SuppressWarnings("unchecked")
    void theClientsLocaleAndAppConfigReachTheServer() throws Exception {
        SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
        exporter.setService((Supplier<String>) () -> LocaleHolder.get() + " " + AppConfigHolder.getAppConfig());
        exporter.setServiceInterface(Supplier.class);
        exporter.setRemoteInvocationExecutor(new RemoteInvocationProcessors(List.of(new ServerRemoteInvocationLocaleProcessor())));
        exporter.afterPropertiesSet();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ci/remote/echo", exporter);
        server.start();
        try {
            HttpInvokerProxyFactoryBean client = new HttpInvokerProxyFactoryBean();
            client.setServiceInterface(Supplier.class);
            client.setServiceUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/ci/remote/echo");
            client.setRemoteInvocationFactory(new RemoteInvocationProcessors(List.of(new ClientRemoteInvocationLocaleProcessor())));
            client.afterPropertiesSet();
            Supplier<String> remote = (Supplier<String>) client.getObject();

            LocaleHolder.set(Locale.FRANCE);
            FlexSession flexSession = new FlexSession() {
                public boolean isPushSupported() {
                    return false;
                }

                public String getId() {
                    return "flex session";
                }
            };
            flexSession.setAttribute("sas_ci_app_config", "MA");
            FlexContext.setThreadLocalSession(flexSession);
            assertEquals("fr_FR MA", remote.get());
        } finally {
            FlexContext.clearThreadLocalObjects();
            server.stop(0);
        }
    }
}
