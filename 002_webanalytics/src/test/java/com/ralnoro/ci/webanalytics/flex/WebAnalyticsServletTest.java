/*
 * Loads the sample into target/servlet, together with the monitor and funnel that the command line
 * creates from its inputs. It then initialises the servlet on a mock context and sends it GET
 * requests that all share one session. Keys found in one metadata answer are fed into the next
 * request, so the steps must run in this order.
 */
package com.ralnoro.ci.webanalytics.flex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The web analytics servlet as the web application deploys it, on the sample mart: metadata of a
 * key, and the XML of a performance monitor run and of a funnel run.
 */
class WebAnalyticsServletTest {
    /**
     * Parameters come as name, value pairs; an odd count runs past the array's end. Returns the
     * body the servlet wrote.
     */
    private static String get(WebAnalyticsServlet servlet, MockHttpSession session, String... parameters) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(session.getServletContext(), "GET", "/WebAnalytics");
        request.setSession(session);
        for (int i = 0; i < parameters.length; i += 2) {
            request.setParameter(parameters[i], parameters[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.doGet(request, response);
        return response.getContentAsString();
    }

    @Test
    void metadataAndAMonitorRunComeBackAsXml() throws Exception {
        // Must run before the servlet is set up: it points the metadata.repository and
        // workspace.database properties at the fresh sample.
        Sample.load("servlet", "monitor.xml", "funnel.xml");

        MockServletContext context = new MockServletContext();
        context.addInitParameter("bi-host", "localhost");
        context.addInitParameter("bi-user", "webanalyst");
        context.addInitParameter("bi-password", "webanalyst");
        context.addInitParameter("bi-services", "localhost:8562;webanalyst;webanalyst;cell");
        context.addInitParameter("bi-config", "ver_1_1_0");
        WebAnalyticsServlet servlet = new WebAnalyticsServlet();
        servlet.init(new MockServletConfig(context));
        MockHttpSession session = new MockHttpSession(context);

        String mart = get(servlet, session, "request", "metadata-get", "key", "A5WA0001.WA000010", "url", "true");
        assertTrue(mart.contains("name=\"Sample Mart\""), mart);
        String monitors = get(servlet, session, "request", "metadata-get", "key", "PublicType=WebPerformanceMonitor");
        // The first id in the list is taken as the monitor to run.
        Matcher id = Pattern.compile("id=\"([^\"]+)\"").matcher(monitors);
        assertTrue(id.find(), monitors);

        String run = get(servlet, session, "request", "monitor-xml", "key", id.group(1), "date", "31JAN2024");
        assertTrue(run.contains("visits"), run);
        // The mart's key names no funnel, so the funnel request writes nothing.
        assertEquals("", get(servlet, session, "request", "funnel-xml", "key", "A5WA0001.WA000010"));
        String funnel = get(servlet, session, "request", "metadata-get", "key", "PublicType=WebFunnel", "typefolders", "true");
        // typefolders groups the items by public type. The first item in the WebFunnel folder
        // gives the id, cut at its first slash.
        Matcher funnelId = Pattern.compile("<folder type=\"WebFunnel\">\\s*<item [^>]*id=\"([^\"/]+)").matcher(funnel);
        assertTrue(funnelId.find(), funnel);
        String volume = get(servlet, session, "request", "funnel-xml", "key", funnelId.group(1), "date", "01JAN2024:31JAN2024");
        // Whitespace is stripped so that the layout between tags does not matter.
        assertTrue(volume.replaceAll("\\s", "").contains("<e_page_desc>Cart</e_page_desc><e_visits>2</e_visits>"), volume);
    }
}
