package com.ralnoro.ci.webanalytics.flex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.ci.webanalytics.data.Dom;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.client.AMFConnection;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The Flex services of the web application (src/main/webapp) in Jetty, called over AMF as the
 * client calls them, on the sample mart.
 */
class FlexServicesTest {
    private static final String MART = "A5WA0001.WA000010";
    private static Server server;
    private static AMFConnection amf;

    @BeforeAll
    static void start() throws Exception {
        Sample.load("flex");
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/wa");
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        SerializationContext context = new SerializationContext();
        context.allowXml = true;
        amf = new AMFConnection();
        amf.connect("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/wa/messagebroker/amf", context);
    }

    @AfterAll
    static void stop() throws Exception {
        amf.close();
        server.stop();
    }

    private static String call(String operation, Object... arguments) throws Exception {
        Object result = amf.call(operation, arguments);
        return result instanceof Document ? new Dom().nodestring(((Document) result).getDocumentElement(), false) : String.valueOf(result);
    }

    private static Document xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
    }

    @Test
    void dataServiceBrowsesEditsMetadataAndWritesTables() throws Exception {
        assertEquals("webanalyst", call("DataService.getDisplayName"));
        assertTrue(call("DataService.folder", "A5WA0001.WA000002", null, 0).contains("name=\"Sample Mart\" url=\"/Shared Data/Web Analytics/Sample Mart\""));
        String folder = call("DataService.createFolder", "A5WA0001.WA000003", "Reports");
        assertTrue(folder.endsWith("/Tree"), folder);
        assertEquals(true, amf.call("DataService.exists", "/Shared Data/Web Analytics/Sample Mart", "Reports", "Folder"));
        assertTrue(call("DataService.rename", folder, "Old reports").contains("<name>Old reports</name>"));
        call("DataService.setMetadataProperty", folder, "owner", "webanalyst");
        assertEquals("webanalyst", call("DataService.getMetadataProperty", folder, "owner"));
        call("DataService.deleteMetadata", folder);
        assertEquals(false, amf.call("DataService.exists", "/Shared Data/Web Analytics/Sample Mart", "Old reports", "Folder"));

        call("DataService.setApplicationProperty", "Web Analytics", "theme", "Light", false);
        assertEquals("Light", call("DataService.getApplicationProperty", "Web Analytics", "theme"));

        String table = "A5WA0001.WA000012/cnfg_wapath";
        assertTrue(call("DataService.insert", table, xml("<row><id>p9</id><label>Ninth</label><topn>5</topn></row>")).contains("action=\"insert\" code=\"0\""));
        call("DataService.update", table, xml("<row><id>p9</id><label>Renamed</label></row>"));
        String select = "select id, label, topn from wacnfg.cnfg_wapath where id='p9'";
        assertTrue(call("DataService.sql", "A5WA0001.WA000012", select, null).contains("<label>Renamed</label><topn>5</topn>"));
        call("DataService._delete", table, xml("<row><id>p9</id></row>"));
        assertTrue(call("DataService.sql", "A5WA0001.WA000012", select, null).contains("<results/>"));
        assertEquals("<root><results><data><page_sk>2</page_sk></data><data><page_sk>3</page_sk></data></results></root>",
                call("DataService.sqlrows", "A5WA0001.WA000011", "select page_sk from wamart.page_dim order by page_sk", null, 1, 2));
        assertEquals(2, ((Object[]) amf.call("DataService.resolveDates", "01JAN2024:03JAN2024", null)).length);
    }

    @Test
    void webAnalyticsServiceAnswersForTheMartAndItsMonitors() throws Exception {
        assertTrue(call("WebAnalyticsService.getWebMarts", true, true, true, false).contains("name=\"Sample Mart\""));
        assertEquals("<webmart-dates><date>1704067200000</date><date>1706659200000</date></webmart-dates>",
                call("WebAnalyticsService.getWebmartDates", MART, false));
        String pages = call("WebAnalyticsService.getWebmartPages", MART, "1", false, 1, 2, "");
        assertTrue(pages.contains("<page_desc>Cart</page_desc>") && pages.endsWith("<title>Pages 2 to 3</title></root>"), pages);
        assertTrue(call("WebAnalyticsService.getMetrics", MART).contains("<name>page_views</name><label>Page views</label>"));
        assertEquals("http://www.example.com/products.html", call("WebAnalyticsService.getPageUrl", MART, "2"));
        assertTrue(call("WebAnalyticsService.validateDateRange", "31JAN2024-01JAN2024").contains("code=\"-1\""));

        String created = call("WebAnalyticsService.savePerformanceMonitor", xml("<monitor action=\"add\" webmart=\"" + MART
                + "\" folder=\"/Shared Data/Web Analytics/Sample Mart\"><label>Daily</label><time_interval>day</time_interval><metrics>"
                + "<data><_name_>visits</_name_><_label_>Visits</_label_><business_dir>up</business_dir><goal_value>150</goal_value></data>"
                + "</metrics></monitor>"));
        String key = created.replaceFirst(".* key=\"([^/]*)/.*", "$1");
        assertTrue(call("WebAnalyticsService.getPerformanceMonitorData", key, "03JAN2024").contains("<e_actual f=\"128\">128.0</e_actual>"));
        assertTrue(call("WebAnalyticsService.savePerformanceMonitor", xml("<monitor action=\"delete\" id=\"" + key + "\"/>"))
                .contains("id=\"deleteperformancemonitor\""));
        assertEquals("<metadata/>", call("WebAnalyticsService.metadata", "PublicType=WebPerformanceMonitor", 0));

        // An exploratory monitor: its metrics come as "name^direction^goal start^goal end^goal^label".
        String view = call("WebAnalyticsService.viewPerformanceMonitorData", MART, "Explore", "day", 1,
                "orders^up^1704067200000^1706659200000^10^Orders", "03JAN2024");
        assertTrue(view.contains("<e_var_name>orders</e_var_name><e__label_>Orders</e__label_><e_business_dir>up</e_business_dir><e_goal>10.0</e_goal><e_actual f=\"7\">"), view);
    }

    @Test
    void preferencesServiceAnswers() throws Exception {
        assertEquals("Corporate", call("PreferencesService.getThemeName"));
        call("PreferencesService.setPreferences", Collections.singletonMap("theme", "Light"));
    }
}
