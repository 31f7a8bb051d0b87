/*
 * Drives the portlet servlet's doPost with mock requests that share one session and all carry
 * portlet id p1 and the sample mart's key, then checks where each action forwards. The servlet is
 * initialised only after the sample metadata has been copied into target/portlet and named in the
 * metadata.repository property. The edit steps rely on the session: startedit stores the initial
 * state, Cancel leaves it alone, and Ok replaces it with the submitted field.
 */
package com.ralnoro.ci.webanalytics.portlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The sample remote portlet as the portal toolkit stand-in hands it its requests: the view, an
 * edit that keeps its field, help and an unknown action.
 */
class PortletsServletTest {
    /**
     * JUnit builds one instance per test method, so the context, session and servlet are fresh for
     * each test.
     */
    private final MockServletContext context = new MockServletContext();
    private final MockHttpSession session = new MockHttpSession(context);
    private final PortletsServlet servlet = new PortletsServlet();

    /**
     * Extra parameters come as name, value pairs after the fixed id and key.
     */
    private MockHttpServletRequest request(String... parameters) {
        MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/Portlets");
        request.setSession(session);
        request.setServletPath("/Portlets");
        request.setParameter("portlet.id", "p1");
        request.setParameter("portlet.key", "A5WA0001.WA000010");
        for (int i = 0; i < parameters.length; i += 2) {
            request.setParameter(parameters[i], parameters[i + 1]);
        }
        return request;
    }

    /**
     * Returns the address that doPost forwarded to; the response body is not read.
     */
    private String forward(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.doPost(request, response);
        return response.getForwardedUrl();
    }

    @Test
    void thePortletShowsEditsHelpsAndRefusesUnknownActions() throws Exception {
        Path dir = Paths.get("target/portlet").toAbsolutePath();
        Files.createDirectories(dir);
        Files.copy(Paths.get("../003_webanalytics/src/test/resources/sample/metadata.xml"), dir.resolve("metadata.xml"), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("metadata.repository", dir.resolve("metadata.xml").toString());
        context.addInitParameter("bi-host", "localhost");
        context.addInitParameter("bi-user", "webanalyst");
        context.addInitParameter("bi-password", "webanalyst");
        servlet.init(new MockServletConfig(context));

        // With no action, the view forwards to Portlets.jsp with the key followed by
        // /Transformation.
        assertEquals("/Portlets.jsp?portletKey=A5WA0001.WA000010/Transformation", forward(request()));
        MockHttpServletRequest edit = request("portlet.action", "startedit");
        assertEquals("/jsp/Editor.jsp", forward(edit));
        // The edit page is given the address that ends the edit in view mode.
        assertEquals("/Portlets?portlet.id=p1&portlet.key=A5WA0001.WA000010&portlet.mode=view&portlet.action=endedit", edit.getAttribute(PortletsServlet.EDIT_OK));
        // The session attribute is named after portlet id p1.
        assertEquals("initial state", session.getAttribute("sample.key1.p1"));

        assertEquals("/jsp/Viewer.jsp", forward(request("portlet.action", "endedit", "submit", "Cancel", PortletsServlet.EDIT_FIELD1, "Dropped")));
        // Cancel drops the submitted field and keeps the stored state.
        assertEquals("initial state", session.getAttribute("sample.key1.p1"));
        forward(request("portlet.action", "endedit", "submit", "Ok", PortletsServlet.EDIT_FIELD1, "Kept"));
        assertEquals("Kept", session.getAttribute("sample.key1.p1"));

        assertEquals("/jsp/Help.jsp", forward(request("portlet.action", "help")));
        MockHttpServletRequest unknown = request("portlet.action", "bogus");
        assertEquals("/jsp/Error.jsp", forward(unknown));
        // An unknown action forwards to the error page, with the action's name in the message.
        assertEquals("Unknown portlet action: bogus", unknown.getAttribute(PortletsServlet.ERROR_MESSAGE));
    }
}
