package com.ralnoro.ci.webanalytics.flex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.ci.services.common.admin.AdminProxyImpl;
import com.ralnoro.ci.services.common.config.ConfigurationService;
import com.ralnoro.ci.services.common.environment.EnvironmentConst;
import com.ralnoro.ci.services.common.log.ServiceLogger;
import com.ralnoro.ci.services.common.prompts.PromptLoaderDelegate;
import com.ralnoro.ci.services.common.prompts.PromptLoaderInterface;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroup;

import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;

import java.lang.management.ManagementFactory;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The common services in the web application: their Flex destinations, beans of the services'
 * Spring context, called over AMF as the client calls them, the web session's filter, the
 * product's plug-in, the log-off, the remote prompt loader and the logger over JMX.
 */
class CommonServicesTest {
    private static WebApplication app;

    @BeforeAll
    static void start() throws Exception {
        app = new WebApplication("common");
        app.amf.setInstantiateTypes(false);
    }

    @AfterAll
    static void stop() throws Exception {
        app.stop();
    }

    @Test
    void businessContextsAdministrationPermissionsAttachmentsAndPlugins() throws Exception {
        ASObject created = (ASObject) app.amf.call("BusinessContextProxy.createBusinessContext");
        created.put("name", "Retail");
        created.put("rootDataFolderPath", "/Shared Data/Retail");
        app.amf.call("BusinessContextProxy.saveBusinessContext", created);
        List<?> contexts = (List<?>) app.amf.call("BusinessContextProxy.getAllConcise");
        assertEquals("Retail", ((ASObject) contexts.get(0)).get("name"));
        ASObject loaded = (ASObject) app.amf.call("BusinessContextProxy.loadBusinessContext", created.get("id"), false);
        assertEquals("/Shared Data/Retail", loaded.get("rootDataFolderPath"));
        List<?> locks = (List<?>) app.amf.call("AdminProxy.getLockedObjects");
        assertEquals("Retail", ((ASObject) locks.get(0)).get("name"), locks.toString());
        assertEquals("webanalyst", ((ASObject) locks.get(0)).get("userName"));

        // The studio's action counts only for a licensed product, and the validation refuses the licence.
        assertEquals(List.of(), app.amf.call("Permissions.getCapabilitiesByAppName", "Decision Manager Common Studio 6.2"));

        ASObject content = new ASObject("com.ralnoro.ci.services.common.attachment.AttachmentContentVO");
        content.put("contents", "Spring sale brief".getBytes(StandardCharsets.UTF_8));
        ASObject attachment = new ASObject("com.ralnoro.ci.services.common.attachment.AttachmentVO");
        attachment.put("name", "brief.txt");
        attachment.put("objectId", "C1");
        attachment.put("objectType", 3L);
        attachment.put("docType", "text/plain");
        attachment.put("contentItem", content);
        app.amf.call("AttachmentProxy.createAttachment", attachment);
        List<?> found = (List<?>) app.amf.call("AttachmentProxy.findAttachments", 3L, "C1");
        assertEquals("brief.txt", ((ASObject) found.get(0)).get("name"));

        assertEquals("<plugins><plugin id=\"wa\" name=\"Web Analytics\">\n  <contribution destination=\"WebAnalyticsService\" id=\"webanalytics\""
                + " label=\"Web Analytics\" type=\"view\"/>\n</plugin></plugins>", app.amf.call("CIPluginService.getPluginXML"));
    }

    private static HttpURLConnection get(String action) throws Exception {
        return get(action, null);
    }

    /** @param session the cookie of the web session the request belongs to, or null */
    private static HttpURLConnection get(String action, String session) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(app.url + "/" + action).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (session != null) {
            connection.setRequestProperty("Cookie", session);
        }
        connection.getResponseCode();
        return connection;
    }

    /** @return the cookie of a new web session, started as the client's page starts it */
    private static String newSession() throws Exception {
        return get("CIStart").getHeaderField("Set-Cookie").split(";")[0];
    }

    /** @return a Flex client of that web session */
    private static AMFConnection client(String session) throws Exception {
        AMFConnection client = new AMFConnection();
        client.setInstantiateTypes(false);
        client.connect(app.url + "/messagebroker/amf");
        client.addHttpRequestHeader("Cookie", session);
        return client;
    }

    private static Map<Object, ASObject> sessions(AMFConnection client) throws Exception {
        Map<Object, ASObject> sessions = new HashMap<>();
        for (Object session : (List<?>) client.call("AdminProxy.getUserSessions")) {
            sessions.put(((ASObject) session).get("sessionId"), (ASObject) session);
        }
        return sessions;
    }

    @Test
    void thePlugInReportsTheSessionsAndAnotherIsLoggedOffButNotOnesOwn() throws Exception {
        AMFConnection mine = client(newSession());
        Map<Object, ASObject> before = sessions(mine);
        newSession();
        Map<Object, ASObject> sessions = sessions(mine);
        assertEquals(before.size() + 1, sessions.size(), sessions.toString());
        ASObject own = null;
        ASObject theirs = null;
        for (ASObject session : sessions.values()) {
            if (Boolean.TRUE.equals(session.get("currentSession"))) {
                own = session;
            } else if (!before.containsKey(session.get("sessionId"))) {
                theirs = session;
            }
        }
        assertTrue(before.containsKey(own.get("sessionId")));
        assertEquals("webanalyst", theirs.get("userName"));

        mine.call("AdminProxy.logOffSessions", List.of(theirs));
        assertEquals(before.keySet(), sessions(mine).keySet());
        ASObject me = own;
        ServerStatusException refused = assertThrows(ServerStatusException.class, () -> mine.call("AdminProxy.logOffSessions", List.of(me)));
        assertTrue(String.valueOf(refused.getData()).contains("webanalyst could not be logged off."), String.valueOf(refused.getData()));
        assertTrue(sessions(mine).containsKey(own.get("sessionId")));
        mine.close();
    }

    @Test
    void aLogOffEndsTheSessionAndTheNextRequestStartsANewOne() throws Exception {
        AMFConnection admin = client(newSession());
        Map<Object, ASObject> before = sessions(admin);
        String other = newSession();
        assertEquals(before.size() + 1, sessions(admin).size());

        HttpURLConnection logoff = get("Logoff", other);
        assertEquals(200, logoff.getResponseCode());
        assertEquals(before.keySet(), sessions(admin).keySet());
        HttpURLConnection again = get("CIStart", other);
        assertEquals(404, again.getResponseCode(), "the new session passes the start");
        assertNotEquals(other, again.getHeaderField("Set-Cookie").split(";")[0]);
        admin.close();
    }

    private static PromptDefinitionInterface prompt(PromptValuesInterface pvi, String name) {
        for (PromptDefinitionInterface def : ((PromptGroup) pvi.getPromptGroup()).getPromptDefinitions(true)) {
            if (name.equals(def.getPromptName())) {
                return def;
            }
        }
        return null;
    }

    @Test
    void theEnvironmentPromptsAreReadAndHandedBackOverTheRemotePromptLoader() throws Exception {
        System.setProperty("sas.development.mode", "true");
        System.setProperty("sas.crm.ciShellURL", app.url);
        PromptLoaderInterface loader = new PromptLoaderDelegate(null).getPromptLoader();
        PromptValuesInterface prompts = loader.getPromptValues((String) app.amf.call("AdminProxy.getEnvironmentVariables"));
        PromptDefinitionInterface rows = prompt(prompts, EnvironmentConst.ENV_KEY.REPORT_ROW);
        assertEquals(5000, rows.getDefaultValue());

        prompts.setPromptValue(rows, 250.0);
        app.amf.call("AdminProxy.updateEnvironmentVariables", loader.loadPrompts("a product's session", prompts));
        prompts = loader.getPromptValues((String) app.amf.call("AdminProxy.getEnvironmentVariables"));
        assertEquals(250, prompt(prompts, EnvironmentConst.ENV_KEY.REPORT_ROW).getDefaultValue());
    }

    @Test
    void theLoggerIsManagedOverJmx() throws Exception {
        ObjectName logger = new ObjectName("bean:name=ciLogger");
        String settings = (String) ManagementFactory.getPlatformMBeanServer().invoke(logger, "setTraceMedium", null, null);
        assertTrue(settings.contains("traceLevel = 7"), settings);
        assertTrue(ServiceLogger.isDebugEnabled() && Logger.getLogger(AdminProxyImpl.class).isDebugEnabled(), "the services' debug events pass");
        ManagementFactory.getPlatformMBeanServer().invoke(logger, "setTraceOff", null, null);
    }

    @Test
    void theLicenceChecksStayInForce() throws Exception {
        assertThrows(ServerStatusException.class, () -> app.amf.call("Permissions.setCapabilities", List.of("MA Use")));
        assertEquals(List.of(), app.amf.call("Permissions.getCapabilitiesByAppName", "Decision Manager Common Studio 6.2"));

        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("webanalyst", "licence check"));
        try {
            ConfigurationService configuration = new ConfigurationService();
            assertFalse(configuration.checkLicense(configuration.getSoftwareComponent("Decision Manager Common Studio 6.2")));
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    @Test
    void aSecondClientOfTheSessionIsTurnedAwayUntilCleanUp() throws Exception {
        CookieHandler before = CookieHandler.getDefault();
        CookieHandler.setDefault(new CookieManager());
        try {
            assertEquals(404, get("CIStart").getResponseCode(), "the first start goes on");
            HttpURLConnection second = get("CIStart");
            assertEquals(302, second.getResponseCode());
            assertEquals(app.url + "/CINewClientNotAllowed.jsp", second.getHeaderField("Location"));
            get("CICleanUp");
            assertEquals(404, get("CIStart").getResponseCode(), "after clean-up a client may start again");
        } finally {
            CookieHandler.setDefault(before);
        }
    }
}
