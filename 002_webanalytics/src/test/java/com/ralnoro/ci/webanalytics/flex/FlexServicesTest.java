package com.ralnoro.ci.webanalytics.flex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flex.messaging.io.amf.client.AMFConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The Flex services of the web application (src/main/webapp) in Jetty, called over AMF as the
 * client calls them, on the sample mart with the command line's funnel.
 */
class FlexServicesTest {
    private static final String MART = "A5WA0001.WA000010";
    private static WebApplication app;
    private static AMFConnection amf;

    @BeforeAll
    static void start() throws Exception {
        app = new WebApplication("flex", "funnel.xml");
        amf = app.amf;
    }

    @AfterAll
    static void stop() throws Exception {
        app.stop();
    }

    private static String call(String operation, Object... arguments) throws Exception {
        return app.call(operation, arguments);
    }

    private static Document xml(String text) throws Exception {
        return WebApplication.xml(text);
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

    private static String key(String status) {
        return status.replaceFirst(".* id=\"([^/\"]*)[/\"].*", "$1");
    }

    @Test
    void funnelServiceBuildsTheFunnelGraphAndSavesFunnels() throws Exception {
        String funnel = key(call("WebAnalyticsService.metadata", "PublicType=WebFunnel", 0));
        String graph = call("FunnelService.getFunnel", funnel, "01JAN2024-31JAN2024", null, null);
        assertTrue(graph.contains("<uid>3</uid><name>Cart</name><StepSuccess>66.67</StepSuccess><Conversion>66.67</Conversion>"
                + "<prospect_inflow>2</prospect_inflow><prospect_outflow>1</prospect_outflow><nonprospect_inflow>1</nonprospect_inflow>"), graph);
        assertTrue(graph.contains("<uid>2_to_3_prospect</uid><from_id>2</from_id><to_id>3</to_id><volume type=\"uint\">2</volume><ltype>Shoppers</ltype>"), graph);
        assertTrue(graph.contains("<uid>outflow_prospect_5</uid><from_id>5</from_id><volume type=\"uint\">1</volume>"), graph);

        // A funnel made from a path's pages explores them: those who leave the cart go on to checkout.
        Document definition = (Document) amf.call("FunnelService.getFunnelDefinitionUsingPathDef",
                xml("<path webmart=\"" + MART + "\"><date>01JAN2024-31JAN2024</date></path>"), "2,3", "/products.html,/cart.html", "Explored");
        String explored = call("FunnelService.getExploratoryFunnel", definition, null);
        assertTrue(explored.contains("<item_uid>outflow_prospect_3</item_uid><dataset_uid>details</dataset_uid><ltype>Prospects</ltype>"
                + "<url>Checkout</url><page_sk>4</page_sk><volume type=\"uint\">3</volume>"), explored);

        String levels = "<levels><data><_name_>Lev1</_name_><label>/products.html</label><levelsequence>1</levelsequence></data>"
                + "<data><_name_>Lev2</_name_><label>/cart.html</label><levelsequence>2</levelsequence></data></levels>";
        String added = key(call("FunnelService.saveFunnel", xml("<funnel action=\"add\" webmart=\"" + MART
                + "\" folder=\"/Shared Data/Web Analytics/Sample Mart\"><label>Cart funnel</label><date>01JAN2024-31JAN2024</date>" + levels + "</funnel>")));
        assertTrue(call("FunnelService.saveFunnel", xml("<funnel action=\"update\" id=\"" + added + "\"><id>" + added
                + "</id><label>Cart funnel 2</label><date>01JAN2024-31JAN2024</date></funnel>")).contains("<updated>WebFunnel:Cart funnel 2</updated>"));
        assertEquals("Cart funnel 2", call("FunnelService.getFunnelDefinition", added).replaceFirst(".*<label>([^<]*)</label>.*", "$1"));
        call("FunnelService.saveFunnel", xml("<funnel action=\"delete\" id=\"" + added + "\"><date>01JAN2024-31JAN2024</date></funnel>"));
        assertEquals(1, call("WebAnalyticsService.metadata", "PublicType=WebFunnel", 0).split("<item ").length - 1);
    }

    @Test
    void pathServiceSavesInUsFormAndExploresEachStartPage() throws Exception {
        amf.addHttpRequestHeader("Accept-Language", "de-DE");
        String saved = call("PathService.savePath", xml("<path action=\"add\" webmart=\"" + MART + "\" folder=\"/Shared Data/Web Analytics/Sample Mart\">"
                + "<label>Home path</label><date>01JAN2024-31JAN2024</date><support_style>pctsup</support_style><support_value>12,5</support_value>"
                + "<pages><data><_name_>start</_name_><label>/index.html</label><page_sk>1</page_sk><type>start</type></data></pages></path>"));
        amf.removeHttpRequestHeader("Accept-Language");
        String path = key(saved);
        assertTrue(call("PathService.getPathDefinition", path).contains("<support_value>12.5</support_value>"));
        assertTrue(call("PathService.getFullPathDefinition", "A5WA0001.WA999999").startsWith("<exception "));
        assertTrue(call("PathService.getPathAssociation", path, "01JAN2024-31JAN2024", null, null)
                .contains("<e_from_page>Home</e_from_page><e_to_page_sk>2</e_to_page_sk><e_to_page>Products</e_to_page><e_visits>5</e_visits>"));

        Document definition = (Document) amf.call("PathService.getPathDefinitionUsingDef",
                xml("<path webmart=\"" + MART + "\"><date>01JAN2024-31JAN2024</date></path>"), "2,3", "5", "Explored");
        assertEquals(3, definition.getElementsByTagName("data").getLength());
        // Cart is a start page too, so its own visits count; of the sessions that reach the end page
        // (1, 4, 6), 3 go on from it to checkout.
        assertTrue(call("PathService.getExploratoryPathAssociation", definition, null)
                .contains("<e_from_page>Cart</e_from_page><e_to_page_sk>4</e_to_page_sk><e_to_page>Checkout</e_to_page><e_visits>3</e_visits>"));
    }

    @Test
    void sessionServiceBuildsTheSessionNetworkAndRefusesABadNumberList() throws Exception {
        String view = call("SessionService.getSessionNetViewXml", MART, new Date(1704067200000L), new Date(1706659200000L), "100", null, null, null, "");
        // Sessions 3 and 8 end on the cart; session 8 is the last one read.
        assertTrue(view.contains("<page_path>/cart.html</page_path><name>/cart.html</name><nldType>NODE</nldType><type>page</type><state>linked</state>"
                + "<first_page_cnt type=\"uint\">0</first_page_cnt><last_page_cnt type=\"uint\">2</last_page_cnt>"), view);
        assertTrue(view.contains("<search_term_sks type=\"xml\"><sk views=\"3\">2</sk><sk views=\"2\">1</sk></search_term_sks>"), view);
        assertTrue(call("SessionService.getSearchTermsForSessions", MART, "1,2,3", null, null, "")
                .contains("<search_term_sk>2</search_term_sk><search_term_txt>rain boots</search_term_txt><hits>2</hits>"));
        assertThrows(Exception.class, () -> amf.call("SessionService.getSearchTermsForSessions", MART, "1) or (1=1", null, null, ""));
        // a view whose query fails is an error, not an empty graph
        assertThrows(Exception.class, () -> amf.call("SessionService.getSessionNetViewXml", MART, new Date(1704067200000L), new Date(1706659200000L), "100", null, null, "1,2", ""));
    }

    @Test
    void savesAndDeletionsAreAuditedWithTheUserTheObjectAndTheAction() throws Exception {
        final List<String> records = new ArrayList<String>();
        Logger audit = Logger.getLogger("com.ralnoro.svcs.audit");
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                records.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        audit.addAppender(appender);
        try {
            String monitor = "<monitor action=\"add\" webmart=\"" + MART + "\" folder=\"/Shared Data/Web Analytics/Sample Mart\">"
                    + "<label>Audited</label><time_interval>day</time_interval><metrics/></monitor>";
            String key = call("WebAnalyticsService.savePerformanceMonitor", xml(monitor)).replaceFirst(".* key=\"([^/]*)/.*", "$1");
            assertEquals(1, records.size());
            assertTrue(records.get(0).matches(".* Create WebPerformanceMonitor Audited by webanalyst in session \\S+ succeeded"), records.get(0));
            call("WebAnalyticsService.savePerformanceMonitor", xml(monitor));
            assertEquals(1, records.size(), "a failed save records nothing");
            call("WebAnalyticsService.savePerformanceMonitor", xml("<monitor action=\"update\" id=\"" + key + "\"><id>" + key + "</id><name>Audited 2</name><graph_number>20</graph_number></monitor>"));
            assertTrue(records.get(1).contains(" Update WebPerformanceMonitor Audited 2 by webanalyst "), records.get(1));
            call("DataService.deleteMetadata", key);
            assertTrue(records.get(2).contains(" Delete WebPerformanceMonitor Audited 2 by webanalyst "), records.get(2));
            call("DataService.deleteMetadata", call("DataService.createFolder", "A5WA0001.WA000003", "Audited folder"));
            assertTrue(records.get(3).contains(" Delete Folder Audited folder by webanalyst "), records.get(3));
        } finally {
            audit.removeAppender(appender);
        }
    }
}
