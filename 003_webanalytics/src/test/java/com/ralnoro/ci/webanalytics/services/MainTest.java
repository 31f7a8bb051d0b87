/*
 * Runs the command-line jobs through SampleMart.run as a user would type them and checks the
 * printed text, the repository text and the table rows. Setup loads the path file by itself and
 * then the funnel, monitor and insight from a directory of copies, keeping the joined output in
 * created for failure messages. Each test except the copy-and-delete test uses this shared mart,
 * and that test builds its own mart so the deletion leaves the others intact.
 */
package com.ralnoro.ci.webanalytics.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the command-line driver, each run as a user types it, on the sample mart with a
 * path, a funnel, a monitor and an insight created from the sample input files.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MainTest {
    private static final String MART = "A5WA0001.WA000010";
    private SampleMart mart;
    private String created;

    @BeforeAll
    void createTheObjects(@TempDir Path dir) throws Exception {
        mart = new SampleMart(dir);
        Path inputs = Files.createDirectory(dir.resolve("inputs"));
        // The three files are copied into their own directory so the run over that directory does
        // not read path.xml again.
        for (String name : new String[] { "funnel.xml", "monitor.xml", "insight.xml" }) {
            Files.copy(SampleMart.SAMPLE.resolve("input").resolve(name), inputs.resolve(name));
        }
        created = mart.run("-metadata", "-file", SampleMart.input("input/path.xml"))
                + mart.run("-metadata", "-create", "-file", inputs.toString());
    }

    /**
     * Gives the value of the named attribute on the first start tag of that element, or null;
     * [^>]* keeps the match inside one tag, so '<item name="x">' gives "x".
     */
    private static String attribute(String xml, String element, String name) {
        Matcher m = Pattern.compile("<" + element + "\\b[^>]*\\b" + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    @Test
    void webmartsListsTheMartWithItsDatesLibrariesAndProfiles() throws Exception {
        // -dates adds the first and last day as epoch milliseconds, -libraries adds a key and
        // libref per library, and -profiles adds the profile elements.
        String out = mart.run("-webmarts", "-dates", "-libraries", "-profiles", "-sorton", "name");
        assertEquals("Sample Mart", attribute(out, "item", "name"));
        assertEquals("1704067200000", attribute(out, "item", "start"));
        assertEquals("1706659200000", attribute(out, "item", "end"));
        assertEquals("A5WA0001.WA000012/Library,wacnfg", attribute(out, "item", "wacnfg"));
        assertTrue(out.contains("<profile id=\"2\" name=\"returning\">Returning visitors</profile>"), out);
    }

    @Test
    void metadataFilesCreateThePathFunnelMonitorAndInsight() throws Exception {
        String repository = mart.repositoryText();
        for (String name : new String[] { "\"Checkout path\" publicType=\"WebPath\"", "\"Purchase funnel\" publicType=\"WebFunnel\"",
                "\"Daily monitor\" publicType=\"WebPerformanceMonitor\"", "\"Revenue insight\" publicType=\"WebPerformanceInsight\"" }) {
            assertTrue(repository.contains("name=" + name), name + "\n" + created);
        }
        // The path file gives two input rows, with page 4 as the end; the funnel gives three rows,
        // and the insight's target, revenue, is stored both as a row and as a property.
        assertEquals("2", mart.query("select count(*) from wacnfg.cnfg_wapathinp"));
        assertEquals("4", mart.query("select page_sk from wacnfg.cnfg_wapathinp where _name_='end'"));
        assertEquals("3", mart.query("select count(*) from wacnfg.cnfg_wafuninp"));
        assertEquals("revenue", mart.query("select _name_ from wacnfg.cnfg_wainsinp where role='target'"));
        assertTrue(repository.contains("<property name=\"wa-target\">revenue</property>"));

        // An unknown mart is reported in the output rather than stopping the run.
        String refused = mart.run("-metadata", "-file", SampleMart.input("data/unknown-mart.xml"));
        assertTrue(refused.contains("Web mart object not found: No Such Mart"), refused);
    }

    @Test
    void dataFilesInsertARowForAKnownPageOnly() throws Exception {
        mart.run("-metadata", "-file", SampleMart.input("data/category.xml"));
        // The data file's page is found by its URL and gets one category row; an unknown URL is
        // reported, and the row count stays 1.
        assertEquals("Shop", mart.query("select category_nm from wamart.page_category where page_sk=3"));

        String refused = mart.run("-metadata", "-file", SampleMart.input("data/unknown-page.xml"));
        assertTrue(refused.contains("page_sk not found for url = [http://www.example.com/nowhere.html]"), refused);
        assertEquals("1", mart.query("select count(*) from wamart.page_category"));
    }

    @Test
    void aWebMartKeyAnswersItsListsPagesAndLibraries() throws Exception {
        String paths = mart.run("-key", MART, "-paths", "-data");
        // Labels are URL-encoded in the list, with a space as %20.
        assertTrue(paths.contains("<label>Checkout%20path</label>"), paths);
        assertEquals("Revenue insight", attribute(mart.run("-key", MART, "-insights"), "item", "name"));
        assertTrue(mart.run("-key", MART, "-domains").contains("<domain_nm>www.example.com</domain_nm>"));
        assertTrue(mart.run("-key", MART, "-pageurl", "3").contains("http://www.example.com/cart.html"));
        // -pagesk maps a URL to its page key, and -pageurl maps a key back to the URL.
        assertTrue(mart.run("-key", MART, "-pagesk", "http://www.example.com/thanks.html").contains("Page SK: 5"));
        assertTrue(mart.run("-key", MART, "-libkeys", "wamart,waanly").contains(
                "Libkeys: A5WA0001.WA000011/SASLibrary,A5WA0001.WA000013/SASLibrary"));
        // The range is printed in Date's toString form, in UTC.
        assertTrue(mart.run("-key", MART, "-dates").contains("Dates: Mon Jan 01 00:00:00 UTC 2024 - Wed Jan 31 00:00:00 UTC 2024"));
    }

    @Test
    void eachCreatedObjectAnswersItsDefinitionAndParts() throws Exception {
        String definition = mart.run("-key", "PublicType=WebFunnel", "-definition");
        assertTrue(definition.contains("<label>Purchase funnel</label>"), definition);
        assertTrue(definition.contains("<prospects_label>Shoppers</prospects_label>"), definition);
        // A part option followed by a name picks one part: a level, the page with a role, or a
        // metric.
        String level = mart.run("-key", "PublicType=WebFunnel", "-levels", "Lev2");
        assertTrue(level.contains("<_label_>Cart</_label_>"), level);
        String page = mart.run("-key", "PublicType=WebPath", "-pages", "end");
        assertTrue(page.contains("<page_sk>4</page_sk>"), page);
        // The path's profiles have OR as the operator on their root.
        assertEquals("OR", attribute(mart.run("-key", "PublicType=WebPath", "-profiles"), "root", "operator"));
        String metric = mart.run("-key", "PublicType=WebPerformanceMonitor", "-metrics", "orders");
        assertTrue(metric.contains("<goal_value>10.0</goal_value>"), metric);
        assertTrue(mart.run("-key", "PublicType=WebPerformanceInsight", "-metrics").contains("<role>target</role>"));
    }

    @Test
    void copyThenDeletemartRemovesTheObjectsAndTheirRows(@TempDir Path other) throws Exception {
        SampleMart fresh = new SampleMart(other);
        fresh.run("-metadata", "-file", SampleMart.input("input/path.xml"));
        // Copying the path into Archive adds a second path with its own input rows, so 2 input
        // rows become 4.
        fresh.run("-key", "PublicType=WebPath", "-copy", "/Shared Data/Web Analytics/Sample Mart/Archive");
        assertEquals("2", fresh.query("select count(*) from wacnfg.cnfg_wapath"));
        assertEquals("4", fresh.query("select count(*) from wacnfg.cnfg_wapathinp"));

        // With -verbose and no -i_said_so, deletemart only reports what it would delete; the table
        // is unchanged.
        String dryRun = fresh.run("-key", MART, "-deletemart", "-verbose");
        assertTrue(dryRun.contains("WOULD DELETE Folder: Archive"), dryRun);
        assertEquals("2", fresh.query("select count(*) from wacnfg.cnfg_wapath"));

        fresh.run("-key", MART, "-deletemart", "-i_said_so");
        assertFalse(fresh.repositoryText().contains("Checkout path"));
        // This id is the Archive folder's, the Tree key DataAccessTest finds; the mart itself is
        // kept.
        assertFalse(fresh.repositoryText().contains("A5WA0001.WA000004"), "the mart's Archive folder");
        assertEquals("0", fresh.query("select count(*) from wacnfg.cnfg_wapathinp"));
        assertTrue(fresh.repositoryText().contains("name=\"Sample Mart\" publicType=\"WebMart\""));
    }
}
