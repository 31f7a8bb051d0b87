/*
 * Runs each analysis on a sample mart that is built once for the class in a temporary directory: a
 * path, a funnel, a performance monitor and an insight, the mart's exploratory path and funnel,
 * and stored processes called directly. Every test uses the data and mart fields set up in
 * createTheObjects, and the month range in JANUARY. One test renames the path and puts its name
 * back in a finally block, because another test checks that the path is still called "Checkout
 * path". Several tests also ask a reused service for other dates and compare it with a new one.
 */
package com.ralnoro.ci.webanalytics.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.ci.webanalytics.data.Data;
import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.DataTable;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.data.Html;
import com.ralnoro.ci.webanalytics.data.NameValue;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The analyses, run through the service classes as Main calls them, on the sample mart's stored
 * processes and rows (January 2024: eight sessions, five days of metrics).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AnalysesTest {
    /**
     * The whole sample month, as the colon range that the services take.
     */
    private static final String JANUARY = "01JAN2024:31JAN2024";
    private final Dom dom = new Dom();
    private DataInterface data;
    private WebMartService mart;

    @BeforeAll
    void createTheObjects(@TempDir Path dir) throws Exception {
        SampleMart sample = new SampleMart(dir);
        sample.run("-metadata", "-create", "-file", SampleMart.input("input"));
        System.setProperty("metadata.repository", sample.repository.toString());
        System.setProperty("workspace.database", sample.database);
        data = Data.createdata("localhost:8561;webanalyst;webanalyst;wagroup", "", "", "en_us");
        mart = new WebMartService(data.fetch("A5WA0001.WA000010/Transformation"));
    }

    /**
     * Finds the cell named "e_" plus the column whose text equals the value and returns its row,
     * the cell's parent; it returns null when no cell matches, so a test can assert that a row is
     * missing.
     */
    private Element row(Document document, String column, String value) {
        Element cell = dom.search(document, "e_" + column, null, null, value);
        return cell == null ? null : (Element) cell.getParentNode();
    }

    @Test
    void pathDataCountsTheStepsOfItsSessionsInEveryForm() throws Exception {
        // In January two sessions of the path go to Products, and the root of the data carries the
        // path's name.
        WebPathService path = new WebPathService(data.fetch("PublicType=WebPath"));
        Document rows = path.getData(JANUARY, null, null, Locale.US);
        assertEquals("2", dom.getString(row(rows, "to_page", "Products"), "e_visits"));
        assertEquals("Checkout path", rows.getDocumentElement().getAttribute("name"));

        // The hierarchical form nests the pages (Home's first child page is Products), while the
        // flex form gives each node a type, such as exit for Thank you.
        Element home = dom.findElement(path.getHierarchicalData(JANUARY, null, null, Locale.US).getDocumentElement(), "page");
        assertEquals("Home", home.getAttribute("name"));
        assertEquals("Products", dom.getChildren(home, "page").get(0).getAttribute("name"));
        assertEquals("exit", dom.findElement(path.getFlexData(JANUARY, null, null, Locale.US).getDocumentElement(),
                "node", "name", "Thank you").getAttribute("type"));

        StringWriter html = new StringWriter();
        // The NameValue string sets the page title; each visits cell gets its percentage, with two
        // decimals, as a title attribute.
        new DataTable(rows, new Html(new NameValue("title=Checkout"), true, Locale.US), true, null, Locale.US).writeHtml(html);
        assertTrue(html.toString().contains("<title>Checkout</title>"), html.toString());
        assertTrue(html.toString().contains("<tr><th>Products</th><td title=\"100.00%\">2</td>"), html.toString());
    }

    @Test
    void aPathUpdateKeepsItsLabelAsGivenAndRenamesOnlyWithItsRowWritten() throws Exception {
        // A label with a percent sign is stored exactly as given; a later update with a bad topn
        // fails and leaves the stored name alone, which shows that a rename is only kept when the
        // path's row is written.
        WebPathService path = new WebPathService(data.fetch("PublicType=WebPath"));
        Element update = dom.create("path").getDocumentElement();
        dom.addElement(update, "id", path.getId());
        Element label = dom.addElement(update, "label", "Checkout 10% off");
        try {
            assertEquals(0, path.update(update).getCode());
            path.clear();
            assertEquals("Checkout 10% off", dom.findString(path.getDefinition().getDocumentElement(), "label"));
            dom.setStringValue(label, "Never");
            // "many" is not a number, so this second update returns a nonzero code, and the new
            // label "Never" does not become the object's name.
            dom.addElement(update, "topn", "many");
            assertTrue(path.update(update).getCode() != 0);
            assertEquals("Checkout 10% off", data.fetch("PublicType=WebPath").getName());
        } finally {
            // Restores the sample name even when an assertion fails, because other tests look for
            // the path by that name.
            data.fetch("PublicType=WebPath").setName("Checkout path");
        }
    }

    @Test
    void funnelRunCountsTheSessionsThatReachEachLevel() throws Exception {
        // The volume document counts the sessions that reach each level, three at Lev1 and one at
        // Lev3; the flow data gives Lev2's two entries and the one session that continued.
        WebFunnelService funnel = new WebFunnelService(data.fetch("PublicType=WebFunnel"));
        Document run = funnel.run(JANUARY, null, null, Locale.US);
        Element volume = dom.search(run, "document", "id", "volume", null);
        assertEquals("3", dom.getString(dom.findElement(volume, "e", "page", "Lev1"), "e_visits"));
        assertEquals("1", dom.getString(dom.findElement(volume, "e", "page", "Lev3"), "e_visits"));
        Element flow = dom.findElement(funnel.getFlowData(JANUARY, null, null, Locale.US).getDocumentElement(), "e", "page", "Lev2");
        assertEquals("2", dom.getString(flow, "e_entered"));
        assertEquals("1", dom.getString(flow, "e_continued"));

        // a run and the volume of other dates leave nothing of the first ones behind
        String day = "02JAN2024:02JAN2024";
        funnel.run(day, null, null, Locale.US);
        String dayLev1 = lev1(funnel.getVolumeData(day, null, null, Locale.US));
        // The one-day volume from the reused service must match the volume from a new service, and
        // it must differ from the month's 3.
        assertEquals(lev1(new WebFunnelService(data.fetch("PublicType=WebFunnel")).getVolumeData(day, null, null, Locale.US)), dayLev1);
        assertTrue(!"3".equals(dayLev1), dayLev1);
        // After the month's volume is asked for again, a new run must give the month's count once
        // more.
        funnel.getVolumeData(JANUARY, null, null, Locale.US);
        assertEquals("3", dom.getString(dom.findElement(dom.search(funnel.run(JANUARY, null, null, Locale.US), "document", "id", "volume", null),
                "e", "page", "Lev1"), "e_visits"));
    }

    /**
     * Visits at Lev1 in a volume document.
     */
    private String lev1(Document volume) {
        return dom.getString(dom.findElement(volume.getDocumentElement(), "e", "page", "Lev1"), "e_visits");
    }

    @Test
    void insightRunComparesTheLastDayAndModelsTheTargetsResponse() throws Exception {
        // Run as of 31JAN2024, the results report 05JAN2024, the last of the sample's five days of
        // metrics, with revenue as the target.
        WebPerformanceInsightService insight = new WebPerformanceInsightService(data.fetch("PublicType=WebPerformanceInsight"));
        Document run = insight.run("31JAN2024", Locale.US);
        Element results = dom.search(run, "document", "id", "insight_results", null);
        assertEquals("05JAN2024", results.getAttribute("report_date"));
        assertEquals("revenue", results.getAttribute("target"));
        Element revenue = dom.findElement(results, "e", "id", "revenue");
        // The actual value is numeric, and its f attribute holds the same value formatted as
        // currency.
        assertEquals("$520.75", dom.getElement(revenue, "e_actual").getAttribute("f"));
        assertEquals("383.44", dom.getString(revenue, "e_predict"));

        Document response = insight.getResponseData("visits", "31JAN2024", Locale.US);
        // The response data for visits and the forecast for revenue are each checked at one row,
        // the first row or the row whose id is the date.
        assertEquals("410.9", dom.getString(dom.findElement(response.getDocumentElement(), "e"), "e__0"));
        Document forecast = insight.getForecastData("revenue", "31JAN2024", Locale.US);
        assertEquals("356.25", dom.getString(dom.findElement(forecast.getDocumentElement(), "e", "id", "2024-01-03"), "e_forecast"));

        // a map of another date leaves no run of the first one behind
        insight.getMap("03JAN2024", Locale.US);
        // The report date must be 03JAN2024 and not the date of the earlier 31JAN2024 run.
        assertEquals("03JAN2024", dom.search(insight.run("03JAN2024", Locale.US), "document", "id", "insight_results", null).getAttribute("report_date"));
    }

    @Test
    void monitorRunGivesEachMetricsRangeGoalTrendAndForecast() throws Exception {
        // Each monitored metric is a row keyed by id; orders has a minimum of 6.0 and a goal of
        // 10.0.
        WebPerformanceMonitorService monitor = new WebPerformanceMonitorService(data.fetch("PublicType=WebPerformanceMonitor"));
        Element orders = dom.findElement(monitor.run("31JAN2024", Locale.US).getDocumentElement(), "e", "id", "orders");
        assertEquals("6.0", dom.getString(orders, "e_min"));
        assertEquals("10.0", dom.getString(orders, "e_goal"));
        // a map of another date leaves no run of the first one behind
        monitor.getMap("03JAN2024", Locale.US);
        // The reused monitor's 03JAN2024 actual must equal the actual from a new service for the
        // same date.
        assertEquals(dom.getString(dom.findElement(new WebPerformanceMonitorService(data.fetch("PublicType=WebPerformanceMonitor"))
                .run("03JAN2024", Locale.US).getDocumentElement(), "e", "id", "orders"), "e_actual"),
                dom.getString(dom.findElement(monitor.run("03JAN2024", Locale.US).getDocumentElement(), "e", "id", "orders"), "e_actual"));

        // On 5 January the orders trend line is 9.8, and the trend columns come in this order; the
        // goal data has e_predict in place of the trend line.
        Element day = dom.findElement(monitor.getTrendData("orders", "31JAN2024", Locale.US).getDocumentElement(), "e", "id", "2024-01-05");
        assertEquals("9.8", dom.getString(day, "e_trend_line"));
        assertEquals(List.of("e_session_dt", "e_actual", "e_trend_line"), tags(day));
        Element goal = dom.findElement(monitor.getGoalData("orders", "31JAN2024", Locale.US).getDocumentElement(), "e");
        assertEquals(List.of("e_session_dt", "e_actual", "e_predict"), tags(goal));

        // With true, the source info lists the fields the monitor does not use: revenue is among
        // them, orders, which it monitors, is not.
        Document unused = monitor.getSourceInfo(true);
        assertNull(dom.findElement(unused.getDocumentElement(), "field", "column", "orders"));
        assertTrue(dom.findElement(unused.getDocumentElement(), "field", "column", "revenue") != null);
    }

    /**
     * Tag names of a row's children, in document order.
     */
    private List<String> tags(Element row) {
        return dom.getChildren(row, "*").stream().map(Element::getTagName).toList();
    }

    @Test
    void exploratoryPathAndFunnelTakeTheirPagesFromTheCaller() throws Exception {
        // With no filters, five sessions go on from Products.
        Document[] path = mart.getExploratoryPath("2", null, JANUARY, null, 0, 0, 0, 0, 0, null, null, null, null, null, null, null,
                false, false, Locale.US);
        assertEquals("5", dom.getString(row(path[0], "from_page", "Products"), "e_visits"));
        // the new visitors' sessions (1, 3), those that also view the thank-you page (1, 4, 6), and
        // none in both profiles
        path = mart.getExploratoryPath("2", null, JANUARY, null, 0, 0, 0, 0, 0, "1", null, null, null, null, null, null, false, false, Locale.US);
        // Profile 1 keeps sessions 1 and 3, and with "5" as the second argument three sessions
        // remain, the count the comment above gives for the thank-you page.
        assertEquals("2", dom.getString(row(path[0], "from_page", "Products"), "e_visits"));
        path = mart.getExploratoryPath("2", "5", JANUARY, null, 0, 0, 0, 0, 0, null, null, null, null, null, null, null, false, false, Locale.US);
        assertEquals("3", dom.getString(row(path[0], "from_page", "Products"), "e_visits"));
        // Profiles 1 and 2 joined by "and" share no session, so no Products row exists and row
        // returns null.
        path = mart.getExploratoryPath("2", null, JANUARY, null, 0, 0, 0, 0, 0, "1,2", "and", null, null, null, null, null, false, false, Locale.US);
        assertNull(row(path[0], "from_page", "Products"));
        // The caller names the funnel's pages; four sessions reach Lev2 in the first document, and
        // the second document shows two of them continued.
        Document[] funnel = mart.getExploratoryFunnel(new int[] { 1, 3, 5 }, null, null, JANUARY, null, null, null, null, Locale.US);
        assertEquals("4", dom.getString(dom.findElement(funnel[0].getDocumentElement(), "e", "page", "Lev2"), "e_visits"));
        assertEquals("2", dom.getString(dom.findElement(funnel[1].getDocumentElement(), "e", "page", "Lev2"), "e_continued"));
    }

    @Test
    void aMartWithoutTheStoredProcessAskedSaysSo() {
        // The sample registers its monitor's stored process as "monitor", not "performancemonitor".
        Exception refused = assertThrows(Exception.class, () -> mart.getStoredProcessUrl("performancemonitor", new HashMap(), null, Locale.US));
        // The message names the mart by its display name and the stored process in words, with a
        // space.
        assertEquals("The web mart \"Sample Mart\" has no performance monitor stored process.", refused.getMessage());
    }

    @Test
    void storedProcessParametersAreBoundAndClassvarsNameTheRows() throws Exception {
        // The stored process gets the insight's repository id and an end date as parameters; the
        // second argument to ods picks each document's row id column, var_name for insight_results
        // and session_dt for the documents whose id starts with forecast_.
        String insight = data.fetch("PublicType=WebPerformanceInsight").getReposId();
        Map<String, String> parms = new HashMap<>(Map.of("insightid", insight, "end_date", "03JAN2024"));
        Document all = data.ods("A5WA0001.WA000022/ClassifierMap", "insight_results=var_name:forecast_=session_dt", parms, false, "test");
        // The end date comes back as the report_date parameter.
        assertEquals("03JAN2024", dom.getStringValue(dom.search(all, "parm", "name", "report_date", null)));
        Element results = dom.search(all, "document", "id", "insight_results", null);
        assertEquals("366.25", dom.getString(dom.findElement(results, "e", "id", "revenue"), "e_actual"));
        Element forecast = dom.search(all, "document", "id", "forecast_visits", null);
        // The forecast for visits has three rows, keyed by date as the class variable asks.
        assertEquals(3, forecast.getElementsByTagName("e").getLength());
        assertTrue(dom.findElement(forecast, "e", "id", "2024-01-03") != null);

        // An id carrying quotes must match no insight, so the results have no rows; the parameter
        // is taken as one value and not as part of the query.
        parms.put("insightid", insight + "' or '1'='1");
        Map outputs = data.odsmap("A5WA0001.WA000022/ClassifierMap", null, parms, false, "test");
        assertEquals(0, ((Document) outputs.get("insight_results")).getElementsByTagName("e").getLength());
    }
}
