/*
 * Starts the web application in Jetty and a small HTTP server on a free local port that serves the
 * pages of the sample's second site. It then points that site's domain row in the workspace
 * database at the server's port, so the overlay fetches its pages from it. The servlet is read
 * over plain HTTP through get, which always names the sample mart; the Flex service is called
 * through the application's AMF connection. The first test checks link markup, click shares,
 * colours, linked-page tables and the error page. The second saves an overlay and checks that its
 * saved dates hold until it is updated.
 */
package com.ralnoro.ci.webanalytics.flex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The page overlay of the web application in Jetty, on a page of the sample's second site, which
 * a small server on this machine serves: its links with their click data, the tables of linked
 * pages, saved overlays and the error page.
 */
class PageOverlayTest {
    private static WebApplication app;
    private static HttpServer site;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 binds a free port when the server is created, so the port is known before start
        // and base can be built from it.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + site.getAddress().getPort();
        site.createContext("/", exchange -> {
            // Every path gets this same page: two links to this server, a third with an id, and
            // one link off the site.
            byte[] page = ("<html><head><title>Site</title></head><body><a href=\"" + base + "/products.html\">Products</a> <a href=\"" + base
                    + "/cart.html\">Cart</a> <a id=\"helplink\" href=\"" + base + "/help.html\">Help</a> <a href=\"http://elsewhere.example/\">Out</a>"
                    + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            // Paths ending in .html answer 200 and any other path 404, though the same body is
            // sent either way.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith(".html") ? 200 : 404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        // The application must be built before the update below: its constructor loads the sample
        // and sets the workspace.database property read on the next line.
        app = new WebApplication("overlay");
        try (Connection workspace = DriverManager.getConnection("jdbc:h2:" + System.getProperty("workspace.database"))) {
            // Domain 2 is the sample's second site, so giving it this server's port makes the
            // overlay's page fetches land here.
            PreparedStatement port = workspace.prepareStatement("update wamart.domain_dim set port_no = ? where domain_sk = 2");
            port.setInt(1, site.getAddress().getPort());
            port.executeUpdate();
        }
    }

    @AfterAll
    static void stop() throws Exception {
        app.stop();
        site.stop(0);
    }

    private static String siteUrl(String path) {
        return "http://127.0.0.1:" + site.getAddress().getPort() + path;
    }

    private static String get(String query) throws Exception {
        // Every request names the sample mart's key; query adds the page, the dates and any other
        // settings.
        try (InputStream in = new URL(app.url + "/PageOverlay?webmart=A5WA0001.WA000010&" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void theServletOverlaysThePagesLinksAndListsTheLinkedPages() throws Exception {
        String page = get("page=6&datestring=01JAN2024-31JAN2024&color=0x0000ff");
        // Page 6 is /index.html and page 7 is /products.html, so the products link becomes a call
        // that overlays page 7.
        assertTrue(page.contains("<a href=\"javascript:overlay('7')\" id=\"_weba_1-overlaylink\""), page);
        // 40 clicks out of 55 in all give 72.73%.
        assertTrue(page.contains("<th class=\"PageOverlayInfoHeader\" colspan=\"3\">/products.html</th></tr><tr class=\"PageOverlayInfoEven\">"
                + "<th>clicks_cnt</th><td>40</td><td>72.73%</td>"), page);
        // The help link is found by its id, and its clicks are in the link report too.
        assertTrue(page.contains("<th>link_clicks_cnt</th><td>5</td><td>9.09%</td>"), page);
        // The off-site link keeps its address and opens in a new window, with no overlay call.
        assertTrue(page.contains("<a href=\"http://elsewhere.example/\" style=\";text-decoration:none\" target=\"_blank\">Out</a>"), page);
        // The most clicked link has the full colour; the others are scaled toward white.
        assertTrue(page.contains("style=\"background:#0000ff\"><img class=\"PageOverlayExpandCollapse\""), page);
        // As BaseColorTest shows, a channel is scaled as 255 − 255 × share. bf (191) is that at a
        // share of 0.25, the colour of a link with a quarter of the top link's clicks.
        assertTrue(page.contains("style=\"background:#bfbfff"), page);

        String outgoing = get("page=6&datestring=01JAN2024-31JAN2024&outgoing=true&count=10");
        // With count 10, the header offers 25 as the next count.
        assertTrue(outgoing.contains("Top 10 pages linked from this page&nbsp;[&nbsp;<a href=\"javascript:outChanged(25)\">25</a>"), outgoing);
        assertTrue(outgoing.contains("<a href=\"javascript:overlay('8')\">/cart.html</a>"), outgoing);
        String incoming = get("page=7&datestring=01JAN2024-31JAN2024&incoming=true&count=10");
        // Page 7's incoming table lists /index.html with an empty middle cell and 40 clicks in the
        // last cell.
        assertTrue(incoming.contains("<a href=\"javascript:overlay('6')\">/index.html</a></td><td class=\"tableData PageOverlayIncomingPageValue\""
                + " style=\"text-align:right\"></td><td class=\"tableData PageOverlayIncomingPageValue\" style=\"text-align:right\">40</td>"), incoming);
        // the top page into the cart is the one with the most clicks into it
        String top = get("page=8&datestring=01JAN2024-31JAN2024&incoming=true&count=1");
        assertTrue(top.contains("<a href=\"javascript:overlay('7')\">/products.html</a>"), top);
        // With count 1 only the top page is kept, so /index.html, which also links to the cart, is
        // left out.
        assertFalse(top.contains("/index.html</a>"), top);

        // Page 1 is on a host that cannot be resolved, so the overlay shows its error div instead
        // of the page.
        assertTrue(get("page=1&datestring=01JAN2024-31JAN2024").contains(
                "<div id=\"overlayPageException\" class=\"PageOverlayException\">The page overlay cannot be shown: The host www.example.com is not known.</div>"));
    }

    @Test
    void pageOverlayServiceSavesAnOverlayThatTheServletShowsForItsSavedDates() throws Exception {
        // The cart's URL on this server maps back to page 8, which only works once the port is set
        // in start.
        assertTrue(app.call("PageOverlayService.getPageSk", "A5WA0001.WA000010", siteUrl("/cart.html"), "check").contains("<pagesk>8</pagesk>"));
        String created = app.call("PageOverlayService.createPageOverlay", "/Shared Data/Web Analytics/Sample Mart", "Home overlay", "A5WA0001.WA000010",
                WebApplication.xml("<pageoverlay><webmart>A5WA0001.WA000010</webmart><page>6</page><date>01FEB2024-29FEB2024</date></pageoverlay>"));
        // Keeps the value of the first id attribute, up to its first slash or quote.
        String id = created.replaceFirst(".* id=\"([^/\"]*)[/\"].*", "$1");
        assertTrue(app.call("PageOverlayService.getSavedPageOverlayParameters", id).contains("<name>Home overlay</name>"));
        // The overlay is read back by its id alone, and it comes back with its saved name and page
        // 6.
        String overlay = app.call("PageOverlayService.getPageOverlay", id, null, null, null, "clicks_pct", "test", 1);
        assertTrue(overlay.contains("name=\"Home overlay\" page=\"6\""), overlay);
        assertTrue(overlay.contains("<indicator label=\"clicks_pct\" name=\"clicks_pct\"/>"), overlay);
        // An exploratory overlay needs no saved object; page 7 resolves to the products URL on
        // this server.
        assertTrue(app.call("PageOverlayService.getExploratoryPageOverlay", WebApplication.xml(
                "<pageoverlay><webmart>A5WA0001.WA000010</webmart><page>7</page><date>01JAN2024-31JAN2024</date></pageoverlay>"), null, "clicks_pct", "test", 2)
                .contains("<pageUrl>" + siteUrl("/products.html") + "</pageUrl>"));

        // Without a date string the saved dates, February, hold: 99 clicks to the products page.
        String saved = get("page=6&id=" + id);
        // All 99 February clicks went to the products link, hence 100.00%.
        assertTrue(saved.contains("<th>clicks_cnt</th><td>99</td><td>100.00%</td>"), saved);
        app.call("PageOverlayService.updatePageOverlay", id, WebApplication.xml(
                "<pageoverlay><webmart>A5WA0001.WA000010</webmart><page>6</page><date>01JAN2024-31JAN2024</date><name>Home%20overlay</name></pageoverlay>"));
        // The update sent January and a name written with %20; the saved date now reads January
        // instead of February.
        assertEquals("01JAN2024-31JAN2024", app.call("PageOverlayService.getSavedPageOverlayParameters", id).replaceFirst(".*<date>([^<]*)</date>.*", "$1"));
    }
}
