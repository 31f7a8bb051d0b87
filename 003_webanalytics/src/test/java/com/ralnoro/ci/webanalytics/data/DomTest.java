/*
 * Checks the Dom helpers on small documents: sorting one tag's children by a spec string, and
 * finding a row's column either as a child element of that name or as a "value" element whose name
 * attribute holds it.
 */
package com.ralnoro.ci.webanalytics.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DomTest {
    private final Dom dom = new Dom();

    /**
     * Builds a root whose first child is a title, followed by one item per name; the title lets a
     * check see that sort reorders only the items.
     */
    private Document items(String... names) {
        Document document = dom.create("webmarts");
        dom.addElement(document, "title", "marts");
        for (String name : names) {
            dom.addElement(document, "item").setAttribute("name", name);
        }
        return document;
    }

    /**
     * Lists the root's children in document order, giving each item's name attribute and the tag
     * name of any other element.
     */
    private List<String> names(Document document) {
        List<String> names = new ArrayList<>();
        for (Element item : dom.getChildren(document.getDocumentElement(), "*")) {
            names.add(item.getTagName().equals("item") ? item.getAttribute("name") : item.getTagName());
        }
        return names;
    }

    @Test
    void sortOrdersTheChildrenByTheSpec() {
        Document document = items("beta", "Alpha", "gamma", "alpha");
        dom.sort(document.getDocumentElement(), "item", "name", Locale.US);
        // By default "alpha" sorts before "Alpha", and the title stays first.
        assertEquals(List.of("title", "alpha", "Alpha", "beta", "gamma"), names(document));

        // Options follow the "/" and are separated by ";"; descending order with case ignored puts
        // gamma and beta ahead of the two alphas.
        dom.sort(document.getDocumentElement(), "item", "name/descending;ignorecase=true", Locale.US);
        assertEquals("gamma", names(document).get(1));
        assertEquals("beta", names(document).get(2));

        Document numbers = items("10", "9", "100");
        // Numeric names sort by value, 9, 10, 100, not as text, where "10" and "100" would come
        // before "9".
        dom.sort(numbers.getDocumentElement(), "item", "name/ignorecase=true", Locale.US);
        assertEquals(List.of("title", "9", "10", "100"), names(numbers));
    }

    @Test
    void aColumnIsFoundAsAnElementOrAsANamedValue() {
        Document document = dom.create("results");
        Element row = dom.addElement(document, "data");
        dom.addElement(row, "label", "Home");
        Element role = dom.addElement(row, "value", "target");
        role.setAttribute("name", "role");

        assertEquals("Home", dom.getString(row, "label"));
        assertEquals("target", dom.getString(row, "role"));
        // A column that is not found, and a null row, both give "" rather than null.
        assertEquals("", dom.getString(row, "missing"));
        assertEquals("", dom.getString(null, "label"));
        assertSame(role, dom.findElement(document.getDocumentElement(), "role"));
        // The search for a "value" element named "label" also finds the plain label element, so
        // either form of a column answers it.
        assertEquals("Home", dom.getStringValue(dom.findElement(document.getDocumentElement(), "value", "name", "label")));
    }
}
