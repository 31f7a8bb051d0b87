package com.ralnoro.ci.webanalytics.flex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flex.messaging.io.amf.ASObject;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The common services in the web application: their Flex destinations, beans of the services'
 * Spring context, called over AMF as the client calls them, and the web session's filter.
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
        assertEquals(List.of(), app.amf.call("AdminProxy.getUserSessions"), "no plug-in reports a session");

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
        HttpURLConnection connection = (HttpURLConnection) new URL(app.url + "/" + action).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.getResponseCode();
        return connection;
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
