/*
 * Boots the services, registers the signed-in user's session with PromptLoaderBean and stores one
 * text-box prompt set under it. The set must be found by session and id, also through
 * PromptLoader's storage, and both must lose it once the session is destroyed. The same bean is
 * then exported over HTTP on a local port, and a PromptLoaderDelegate, pointed at that server
 * through system properties, loads, reads and destroys prompts remotely.
 */
package com.ralnoro.ci.services.common.prompts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ralnoro.ci.services.common.BootStrap;
import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.svcs.form.PromptLoader;

import java.net.InetSocketAddress;
import java.util.Locale;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

/**
 * Prompts loaded for a session: read back by id and destroyed with the session, here and through
 * the remote delegate.
 */
class PromptLoaderTest {

    @Test
    void promptsLoadedForASessionAreReadBackAndDestroyedWithItAlsoRemotely() throws Exception {
        ServiceContext user = BootStrap.init("classpath:spring-config/ci-services-bootstrap-context.xml", "classpath:env.properties");
        assertNotNull(user);
        PromptLoaderBean loader = new PromptLoaderBean();
        // Registers the session whose id every call below uses.
        PromptLoaderBean.addSession(user.getUserContext());
        String session = user.getSessionId();
        PromptValuesInterface prompts = new PromptValuesBuilder(Locale.US).buildTextBox("Name", "name", null, "Spring sale")
                .constructPromptValues();

        String id = loader.loadPrompts(session, prompts);
        // The local bean hands back the very object that was stored.
        assertSame(prompts, loader.getPrompts(session, id));
        assertSame(prompts, PromptLoader.getPromptStorage(id).promptValues);
        // An id is only found under the session that loaded it.
        assertNull(loader.getPrompts("another session", id));
        loader.sessionDestroyed(session);
        assertNull(loader.getPrompts(session, id));
        assertNull(PromptLoader.getPromptStorage(id));

        // Port 0 lets the system choose a free port, read back for the URL; binding to loopback
        // keeps the server local.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
        exporter.setService(loader);
        exporter.setServiceInterface(PromptLoaderInterface.class);
        // The exporter serves the bean through the interface and is set up before the server
        // starts taking requests.
        exporter.afterPropertiesSet();
        server.createContext("/ci/remote/CIPromptLoader", exporter);
        server.start();
        try {
            System.setProperty("sas.development.mode", "true");
            // The shell URL ends in /ci, under which the exporter's path /ci/remote/CIPromptLoader
            // was registered.
            System.setProperty("sas.crm.ciShellURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/ci");
            PromptLoaderInterface remote = new PromptLoaderDelegate(null).getPromptLoader();
            String remoteId = remote.loadPrompts(session, prompts);
            // The remote value arrives as a copy, so the text is compared by equality rather than
            // identity.
            assertEquals("Spring sale", remote.getPrompts(session, remoteId).getPromptValues().values().iterator().next());
            remote.destroyPrompt(session, remoteId);
            assertNull(remote.getPrompts(session, remoteId));
        } finally {
            // Stops with no delay, in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
