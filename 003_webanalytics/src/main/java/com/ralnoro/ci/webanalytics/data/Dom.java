package com.ralnoro.ci.webanalytics.data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM helpers. Rows come in two forms, a column as a child element, <col>v</col>, or as a named
 * value, <value name="col">v</value>; every lookup by column name finds either. Reads never give
 * null strings: a missing element reads as "" (or 0).
 */
public class Dom {

    public Document create(String rootName) {
        Document document;
        try {
            // The builder is not namespace aware, so the root and later elements carry plain tag
            // names.
            document = builder(false).newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        document.appendChild(document.createElement(rootName));
        return document;
    }

    public Document create(File file, boolean namespaceAware) throws Exception {
        return builder(namespaceAware).parse(file);
    }

    public Document create(URL url, boolean namespaceAware) throws Exception {
        // The URL goes to the parser as a system id, so the parser fetches it and relative
        // references in the XML resolve against it.
        return builder(namespaceAware).parse(url.toString());
    }

    public Document create(InputSource source) throws Exception {
        return builder(false).parse(source);
    }

    /**
     * Writes the element as XML text to the file, making its folder when missing.
     */
    public void outfile(Element element, String path) throws IOException {
        File file = new File(path);
        // Taking the absolute file first means a bare name such as "out.xml" still has a parent
        // folder. If mkdirs fails, the FileOutputStream below throws.
        file.getAbsoluteFile().getParentFile().mkdirs();
        // The bytes are UTF-8. An Element is not a Document, so nodestring writes no XML
        // declaration that could name another encoding.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(nodestring(element));
        } finally {
            // Closing in finally releases the file even when writing fails.
            writer.close();
        }
    }

    private DocumentBuilder builder(boolean namespaceAware) throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        return factory.newDocumentBuilder();
    }

    /**
     * @return the node as indented XML text
     */
    public String nodestring(Node node) {
        return nodestring(node, true, null);
    }

    public String nodestring(Node node, boolean pretty) {
        return nodestring(node, pretty, null);
    }

    /**
     * @param encoding the encoding named in the XML declaration; null for UTF-8
     */
    public String nodestring(Node node, boolean pretty, String encoding) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding == null ? "UTF-8" : encoding);
            // Only a whole document gets an XML declaration, so a fragment can be embedded in
            // other text.
            if (!(node instanceof Document)) {
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            if (pretty) {
                // Indenting adds its own line breaks, so the white space already between elements
                // is left out.
                node = node.cloneNode(true);
                removeWhitespace(node);
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // The JDK transformer reads this key as the number of spaces per level; here that
                // is 2.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            }
            StringWriter sw = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(sw));
            return sw.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    private void removeWhitespace(Node node) {
        // next is taken before removal, because a removed node no longer has siblings.
        for (Node n = node.getFirstChild(); n != null;) {
            Node next = n.getNextSibling();
            // A white-space-only text that is an element's sole child is kept, so <a> </a> keeps
            // its content.
            if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty()
                    && (n.getPreviousSibling() != null || n.getNextSibling() != null)) {
                node.removeChild(n);
            } else {
                removeWhitespace(n);
            }
            n = next;
        }
    }

    /**
     * @return the first child element called name, or else the first <value name="name"> child
     */
    public Element getElement(Element parent, String name) {
        // A null parent gives null, so getString and getInt read "" and 0.
        if (parent == null) {
            return null;
        }
        Element named = null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                // A child with the tag wins over any <value name> child, even one that comes
                // before it.
                if (e.getTagName().equals(name)) {
                    return e;
                }
                if (named == null && e.getTagName().equals("value") && name.equals(e.getAttribute("name"))) {
                    named = e;
                }
            }
        }
        return named;
    }

    /**
     * @return the child elements called name, or all child elements for "*"
     */
    public List<Element> getChildren(Element parent, String name) {
        // Only direct children are returned. The list is a new list, so callers may remove the
        // returned children while iterating over it.
        List<Element> children = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name.equals("*") || ((Element) n).getTagName().equals(name))) {
                children.add((Element) n);
            }
        }
        return children;
    }

    /**
     * @return the first element below root called tag, or else the first <value name="tag">
     */
    public Element findElement(Element root, String tag) {
        return findElement(root, tag, null, null);
    }

    /**
     * @return the first element below root called tag whose attribute has the value (any element
     *         called tag when attribute is null); a search for <value name="X"> also finds <X>
     */
    public Element findElement(Element root, String tag, String attribute, String value) {
        return search(root, tag, attribute, value, null, false);
    }

    /**
     * Like findElement, but root itself may match, and a non-null text must equal the element's
     * text.
     */
    public Element search(Node root, String tag, String attribute, String value, String text) {
        return search(root, tag, attribute, value, text, true);
    }

    private Element search(Node root, String tag, String attribute, String value, String text, boolean self) {
        Element found = match(root, tag, attribute, value, text, self);
        // The other form is tried only after the whole tree fails the first one. For example, an
        // <a> deep below root wins over an earlier <value name="a">.
        if (found == null && attribute == null) {
            found = match(root, "value", "name", tag, text, self);
        } else if (found == null && tag.equals("value") && attribute.equals("name") && value != null) {
            found = match(root, value, null, null, text, self);
        }
        return found;
    }

    private Element match(Node root, String tag, String attribute, String value, String text, boolean self) {
        // A Document searches from its document element, and that element itself may match even
        // when self is false.
        if (root instanceof Document) {
            root = ((Document) root).getDocumentElement();
            self = true;
        }
        if (root == null) {
            return null;
        }
        List<Element> candidates = new ArrayList<Element>();
        if (self) {
            // root must be an Element or a Document; other node kinds throw ClassCastException.
            candidates.add((Element) root);
        }
        // Every descendant comes in document order, so the first match is the first in a preorder
        // walk.
        NodeList all = ((Element) root).getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            candidates.add((Element) all.item(i));
        }
        for (Element e : candidates) {
            if (e.getTagName().equals(tag) && (attribute == null || e.getAttribute(attribute).equals(value))
                    && (text == null || getStringValue(e).equals(text))) {
                return e;
            }
        }
        return null;
    }

    /**
     * @return the first element below root called tag whose text is the value, in any case when
     *         caseSensitive is false
     */
    public Element findElementByValue(Element root, String tag, String value, boolean caseSensitive) {
        // Only descendants are searched; root itself never matches.
        NodeList all = root.getElementsByTagName(tag);
        for (int i = 0; i < all.getLength(); i++) {
            String text = getStringValue((Element) all.item(i));
            if (caseSensitive ? text.equals(value) : text.equalsIgnoreCase(value)) {
                return (Element) all.item(i);
            }
        }
        return null;
    }

    /**
     * @return the text of the first element below root called tag, "" when there is none
     */
    public String findString(Element root, String tag) {
        return getStringValue(findElement(root, tag));
    }

    /**
     * @return the text of the child column, "" when the parent or the column is missing
     */
    public String getString(Element parent, String name) {
        return getStringValue(getElement(parent, name));
    }

    public int getInt(Element parent, String name) {
        return getIntValue(getElement(parent, name));
    }

    public long getLong(Element parent, String name) {
        // The value is read as a double, so "1e3" gives 1000. The cast truncates toward zero
        // ("-3.9" gives -3), and out-of-range values clamp to the long limits.
        return (long) getDouble(parent, name);
    }

    /**
     * @return the child column as a number, 0 when it is missing or not a number
     */
    public double getDouble(Element parent, String name) {
        try {
            // Trimming lets indented text such as "\n  42\n" read as 42.
            return Double.parseDouble(getString(parent, name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getStringValue(Element element) {
        return element == null ? "" : element.getTextContent();
    }

    /**
     * @return the element's text as a whole number, 0 when it is empty or not a number
     */
    public int getIntValue(Element element) {
        try {
            // "7.8" gives 7. Values beyond the int range clamp to Integer.MIN_VALUE or
            // Integer.MAX_VALUE.
            return (int) Double.parseDouble(getStringValue(element).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Element setStringValue(Element element, String value) {
        element.setTextContent(value);
        return element;
    }

    public Element addElement(Node parent, String name) {
        Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Node to = parent instanceof Document ? ((Document) parent).getDocumentElement() : parent;
        return (Element) to.appendChild(document.createElement(name));
    }

    public Element addElement(Node parent, String name, String value) {
        // A null value is stored as "", matching what reads give for a missing column.
        return setStringValue(addElement(parent, name), value == null ? "" : value);
    }

    public Element addInt(Element parent, String name, int value) {
        return addElement(parent, name, Integer.toString(value));
    }

    public Element addLong(Element parent, String name, long value) {
        return addElement(parent, name, Long.toString(value));
    }

    /**
     * Sets the text of the first child column called name (of the root element, for a document),
     * adding it when missing.
     *
     * @return the child
     */
    public Element setElement(Node parent, String name, String value) {
        Element e = parent instanceof Document ? ((Document) parent).getDocumentElement() : (Element) parent;
        // An existing <value name="name"> child is set in place, so no second column is added.
        Element child = getElement(e, name);
        return child != null ? setStringValue(child, value) : addElement(e, name, value);
    }

    /**
     * Removes the child columns called name.
     */
    public void removeElement(Element parent, String name) {
        // Only children with this tag are removed; the <value name> form stays.
        for (Element child : getChildren(parent, name)) {
            parent.removeChild(child);
        }
    }

    /**
     * Sets the index-th child column called name (0 for the first), adding it when missing.
     *
     * @return the child
     */
    public Element setInt(Element parent, String name, int value, int index) {
        List<Element> children = getChildren(parent, name);
        // An index past the end adds just one child. For example, index 5 with 2 children makes a
        // third child, not a sixth.
        Element child = index < children.size() ? children.get(index) : addElement(parent, name);
        return setStringValue(child, Integer.toString(value));
    }

    /**
     * Orders the children called childTag. The spec names the field to sort on, an attribute or a
     * child column, then after "/" options joined by ";": "descending" and "ignorecase=true", for
     * example "name/descending;ignorecase=true". Numbers compare as numbers, text in the locale's
     * order.
     */
    public void sort(Element parent, String childTag, String spec, Locale locale) {
        // The limit of 2 keeps any further "/" inside the options. A spec without "/" sorts
        // ascending and case-sensitively.
        String[] parts = spec.split("/", 2);
        final String field = parts[0];
        boolean descending = false;
        boolean ignoreCase = false;
        if (parts.length > 1) {
            for (String option : parts[1].split(";")) {
                descending |= option.trim().equalsIgnoreCase("descending");
                ignoreCase |= option.trim().equalsIgnoreCase("ignorecase=true");
            }
        }
        final Collator collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
        // SECONDARY ignores case but keeps accent differences; TERTIARY also tells case apart.
        collator.setStrength(ignoreCase ? Collator.SECONDARY : Collator.TERTIARY);
        Comparator<Element> order = new Comparator<Element>() {
            public int compare(Element a, Element b) {
                String x = sortValue(a, field);
                String y = sortValue(b, field);
                try {
                    // Values compare as numbers only when both parse, so "2" comes before "10". If
                    // either is text, both go through the collator.
                    return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
                } catch (NumberFormatException e) {
                    return collator.compare(x, y);
                }
            }
        };
        List<Element> children = getChildren(parent, childTag);
        List<Element> sorted = new ArrayList<Element>(children);
        // Collections.sort is stable, so equal values keep document order, in either direction.
        Collections.sort(sorted, descending ? Collections.reverseOrder(order) : order);
        // Each sorted child takes the place of the original at the same position among its kind.
        List<Node> marks = new ArrayList<Node>();
        for (Element child : children) {
            // An empty comment holds each slot. With children a1 x a2 sorted to a2 a1, the result
            // is a2 x a1, and x stays put.
            Node mark = parent.getOwnerDocument().createComment("");
            parent.insertBefore(mark, child);
            parent.removeChild(child);
            marks.add(mark);
        }
        for (int i = 0; i < marks.size(); i++) {
            parent.replaceChild(sorted.get(i), marks.get(i));
        }
    }

    private String sortValue(Element e, String field) {
        // An attribute wins over a child column of the same name.
        return e.hasAttribute(field) ? e.getAttribute(field) : getString(e, field);
    }

    /**
     * URL-decodes the text of the child column, when there is one.
     */
    public void urlDecode(Element parent, String name, boolean plusIsLiteral) {
        Element child = getElement(parent, name);
        if (child != null) {
            setStringValue(child, Data.decode(getStringValue(child), plusIsLiteral));
        }
    }

    /**
     * URL-decodes the text of every element below parent that holds no other element.
     */
    public void urlDecode(Element parent, boolean plusIsLiteral) {
        // The list is live, but setting a leaf's text adds or removes no element, so its length
        // holds during the loop.
        NodeList all = parent.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            // Elements holding other elements are skipped, because setting their text would drop
            // those children.
            if (e.getElementsByTagName("*").getLength() == 0) {
                setStringValue(e, Data.decode(getStringValue(e), plusIsLiteral));
            }
        }
    }

    /**
     * URL-encodes the text of the child column, when there is one.
     */
    public void urlEncode(Element parent, String name, boolean spaceAsPercent) {
        Element child = getElement(parent, name);
        if (child != null) {
            setStringValue(child, Data.encode(getStringValue(child), spaceAsPercent));
        }
    }
}
