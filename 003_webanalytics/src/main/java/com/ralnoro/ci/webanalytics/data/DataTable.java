package com.ralnoro.ci.webanalytics.data;

import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The forms of path analysis results: the stored process's rows (e) are steps from one page to the
 * next (e_from_page_sk, e_from_page, e_to_page_sk, e_to_page) with the sessions that took them
 * (e_visits), their share of all sessions (e_pc_visit) and of the sessions on the first page
 * (e_pc_root), and the share of the first page's next steps (e_confidence).
 */
public class DataTable {
    /**
     * This order is the order of the measure attributes on each association.
     */
    private static final String[] MEASURES = { "visits", "pc_visit", "pc_root", "confidence" };

    private final Document _data;
    private final Html _html;
    private final boolean _transpose;
    private final Locale _locale;
    private final List<Map<String, String>> _steps = new ArrayList<Map<String, String>>();
    /**
     * Keys are page_sk and values are page names, kept in order of first appearance. A later row
     * with the same key replaces the name but not the position.
     */
    private final Map<String, String> _pages = new LinkedHashMap<String, String>();

    public DataTable(Document data, boolean transpose, Locale locale) {
        this(data, null, transpose, null, locale);
    }

    public DataTable(Document data, Html html, boolean transpose, Object options, Locale locale) {
        _data = data;
        _html = html;
        _transpose = transpose;
        _locale = locale == null ? Locale.getDefault() : locale;
        Dom dom = new Dom();
        // Null data gives no steps, so every form comes out empty apart from its root.
        NodeList rows = data == null ? null : data.getElementsByTagName("e");
        for (int i = 0; rows != null && i < rows.getLength(); i++) {
            Element row = (Element) rows.item(i);
            Map<String, String> step = new LinkedHashMap<String, String>();
            for (String column : new String[] { "from_page_sk", "from_page", "to_page_sk", "to_page", "visits", "pc_visit", "pc_root", "confidence" }) {
                step.put(column, dom.getString(row, "e_" + column));
            }
            _steps.add(step);
            // Both ends are recorded, so pages that are only reached (exits) also become nodes and
            // table rows.
            _pages.put(step.get("from_page_sk"), step.get("from_page"));
            _pages.put(step.get("to_page_sk"), step.get("to_page"));
        }
    }

    private Document create(String rootName) {
        Document document = new Dom().create(rootName);
        if (_data != null) {
            for (String attribute : new String[] { "name", "key", "dates", "datestring" }) {
                // Only these four attributes of the source root are copied, and only when present.
                if (_data.getDocumentElement().hasAttribute(attribute)) {
                    document.getDocumentElement().setAttribute(attribute, _data.getDocumentElement().getAttribute(attribute));
                }
            }
        }
        return document;
    }

    /**
     * @return <associations> with an <association from from_page_sk to to_page_sk visits pc_visit
     *         pc_root confidence> per step
     */
    public Document getFlatXml() throws Exception {
        Document document = create("associations");
        for (Map<String, String> step : _steps) {
            Element association = new Dom().addElement(document, "association");
            association.setAttribute("from", step.get("from_page"));
            association.setAttribute("from_page_sk", step.get("from_page_sk"));
            association.setAttribute("to", step.get("to_page"));
            association.setAttribute("to_page_sk", step.get("to_page_sk"));
            for (String measure : MEASURES) {
                association.setAttribute(measure, step.get(measure));
            }
        }
        return document;
    }

    /**
     * @return <paths> holding a tree of <page page_sk name visits confidence> per path: it starts at
     *         the pages no step leads to (or, when every page is reached, at the busiest first
     *         page), and a page holds the pages its steps lead to, no page twice on one branch
     */
    public Document getXml() throws Exception {
        Document document = create("paths");
        List<String> roots = new ArrayList<String>();
        for (Map<String, String> step : _steps) {
            // A root is a from page that no step leads to. Each root is taken once, in the order
            // of the first step that names it.
            if (!roots.contains(step.get("from_page_sk")) && incoming(step.get("from_page_sk")).isEmpty()) {
                roots.add(step.get("from_page_sk"));
            }
        }
        // When every page is reached, as in a cycle, the first step's from page becomes the only
        // root.
        if (roots.isEmpty() && !_steps.isEmpty()) {
            roots.add(_steps.get(0).get("from_page_sk"));
        }
        for (String root : roots) {
            Element page = new Dom().addElement(document, "page");
            page.setAttribute("page_sk", root);
            page.setAttribute("name", _pages.get(root));
            // A root has no incoming steps, so this is the sum of its outgoing visits. For
            // example, steps of 30 and 20 give 50.
            page.setAttribute("visits", Integer.toString(through(root)));
            List<String> branch = new ArrayList<String>();
            branch.add(root);
            addNext(page, root, branch);
        }
        return document;
    }

    private void addNext(Element parent, String pageSk, List<String> branch) {
        for (Map<String, String> step : _steps) {
            String next = step.get("to_page_sk");
            // The branch holds the pages from the root down to here. Skipping those stops
            // recursion on cycles, but a page can still appear on other branches.
            if (step.get("from_page_sk").equals(pageSk) && !branch.contains(next)) {
                Element page = new Dom().addElement(parent, "page");
                page.setAttribute("page_sk", next);
                page.setAttribute("name", step.get("to_page"));
                // A child's visits are those of the one step into it, not its total through all
                // steps.
                page.setAttribute("visits", step.get("visits"));
                page.setAttribute("confidence", step.get("confidence"));
                branch.add(next);
                addNext(page, next, branch);
                // Removing the page after the recursion lets sibling branches pass through it
                // again.
                branch.remove(branch.size() - 1);
            }
        }
    }

    private List<Map<String, String>> incoming(String pageSk) {
        List<Map<String, String>> steps = new ArrayList<Map<String, String>>();
        for (Map<String, String> step : _steps) {
            if (step.get("to_page_sk").equals(pageSk)) {
                steps.add(step);
            }
        }
        return steps;
    }

    /** @return the sessions of the steps into the page, or out of it when none lead in */
    private int through(String pageSk) {
        int in = 0;
        int out = 0;
        for (Map<String, String> step : _steps) {
            // visits must be an integer string, or a NumberFormatException is thrown, for example
            // on "12.5" or "".
            int visits = Integer.parseInt(step.get("visits"));
            in += step.get("to_page_sk").equals(pageSk) ? visits : 0;
            out += step.get("from_page_sk").equals(pageSk) ? visits : 0;
        }
        // The larger of the two is taken so that entries (no in) and exits (no out) still count.
        // For example, in 40 and out 25 give 40.
        return Math.max(in, out);
    }

    /**
     * @return the chart form: <pathData><nodes> with a <node id name nldType type weight score> per
     *         page (type entry, page or exit; weight the sessions through it, score its share of
     *         them) and <links> with a <link id nldType from to flow> per step
     */
    public Document getFlex() throws Exception {
        Document document = create("pathData");
        Dom dom = new Dom();
        Element nodes = dom.addElement(document, "nodes");
        Element links = dom.addElement(document, "links");
        int total = 0;
        for (String pageSk : _pages.keySet()) {
            // total is the largest page weight, not the sum, so the busiest page scores 100%.
            // Weights of 80 and 40 score 100% and 50%.
            total = Math.max(total, through(pageSk));
        }
        NumberFormat percent = NumberFormat.getPercentInstance(_locale);
        for (String pageSk : _pages.keySet()) {
            boolean entry = incoming(pageSk).isEmpty();
            boolean exit = true;
            for (Map<String, String> step : _steps) {
                // An exit is a page that no step leaves from. Every page comes from some step, so
                // no page is both an entry and an exit.
                exit &= !step.get("from_page_sk").equals(pageSk);
            }
            Element node = dom.addElement(nodes, "node");
            node.setAttribute("id", pageSk);
            node.setAttribute("name", _pages.get(pageSk));
            node.setAttribute("nldType", "page");
            node.setAttribute("type", entry ? "entry" : exit ? "exit" : "page");
            node.setAttribute("weight", Integer.toString(through(pageSk)));
            // When every weight is 0, the guard gives 0% instead of formatting 0/0 as NaN.
            node.setAttribute("score", percent.format(total == 0 ? 0 : (double) through(pageSk) / total));
        }
        int id = 0;
        for (Map<String, String> step : _steps) {
            Element link = dom.addElement(links, "link");
            // Link ids run from 1 in row order. They are separate from node ids, which are page_sk
            // values.
            link.setAttribute("id", Integer.toString(++id));
            link.setAttribute("nldType", "path");
            link.setAttribute("from", step.get("from_page_sk"));
            link.setAttribute("to", step.get("to_page_sk"));
            link.setAttribute("flow", step.get("visits"));
        }
        return document;
    }

    /**
     * Writes the diagram as an HTML table of the sessions going from each page (a row) to each
     * page (a column); transposed, the rows are the pages gone to.
     */
    public void writeHtml(Writer writer) throws IOException {
        // When no Html was given, one is built with the table's locale.
        Html html = _html != null ? _html : new Html(null, true, _locale);
        NumberFormat number = NumberFormat.getIntegerInstance(html.getLocale());
        // Rows and columns both list every page in first-appearance order, so the table is square.
        // Each cell scans all steps.
        List<String> pages = new ArrayList<String>(_pages.keySet());
        StringBuilder out = new StringBuilder();
        if (html.isStandalone()) {
            out.append("<html><head><meta charset=\"utf-8\"/><title>").append(Html.escape(html.getTitle())).append("</title></head><body>\n");
        }
        out.append("<table border=\"1\"><caption>").append(Html.escape(html.getTitle())).append("</caption>\n<tr><th>")
                .append(_transpose ? "to \\ from" : "from \\ to").append("</th>");
        for (String column : pages) {
            out.append("<th>").append(Html.escape(_pages.get(column))).append("</th>");
        }
        out.append("</tr>\n");
        for (String row : pages) {
            out.append("<tr><th>").append(Html.escape(_pages.get(row))).append("</th>");
            for (String column : pages) {
                // When transposed, the lookup is swapped, so the cell at (row, column) is the step
                // from column to row.
                Map<String, String> step = step(_transpose ? column : row, _transpose ? row : column);
                // confidence is shown as stored, with "%" appended. visits must parse as a long
                // and is grouped per locale, for example 12345 as "12,345" in Locale.US.
                out.append(step == null ? "<td></td>" : "<td title=\"" + step.get("confidence") + "%\">"
                        + number.format(Long.parseLong(step.get("visits"))) + "</td>");
            }
            out.append("</tr>\n");
        }
        out.append("</table>\n");
        if (html.isStandalone()) {
            out.append("</body></html>\n");
        }
        // The whole page is built in memory and written in one call.
        writer.write(out.toString());
    }

    private Map<String, String> step(String from, String to) {
        for (Map<String, String> step : _steps) {
            // If several steps share a from and to pair, the first one wins.
            if (step.get("from_page_sk").equals(from) && step.get("to_page_sk").equals(to)) {
                return step;
            }
        }
        return null;
    }
}
