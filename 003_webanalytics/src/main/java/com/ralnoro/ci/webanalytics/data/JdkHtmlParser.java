/*
 * Builds a DOM from HTML text by turning the JDK parser's callbacks into a stack of open elements.
 * Start tags push a new element, appended under the top of the stack. End tags pop back to the
 * nearest open element of that name. Simple tags and text are appended under the top without
 * changing the stack. The root html element is made first, so the parser's own html tag is skipped
 * and the root is never popped.
 */
package com.ralnoro.ci.webanalytics.data;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads a page with the JDK's own HTML parser (javax.swing), which gives every page its html, head
 * and body.
 */
public class JdkHtmlParser extends HtmlParser {

    public JdkHtmlParser(Locale locale) {
        super(locale);
    }

    protected Document parse(String html, URL url) throws Exception {
        final Document document = new Dom().create("html");
        final Deque<Element> open = new ArrayDeque<Element>();
        open.push(document.getDocumentElement());
        // The true argument makes the parser ignore any charset the page declares, since the text
        // is already decoded.
        new ParserDelegator().parse(new StringReader(html), new HTMLEditorKit.ParserCallback() {
            private Element element(HTML.Tag tag, MutableAttributeSet attributes) {
                Element e = document.createElement(tag.toString());
                for (Enumeration<?> names = attributes.getAttributeNames(); names.hasMoreElements();) {
                    Object name = names.nextElement();
                    // Attributes whose names are strings starting with "_" are left out; other
                    // names are written through toString.
                    if (!(name instanceof String && ((String) name).startsWith("_"))) {
                        e.setAttribute(name.toString(), String.valueOf(attributes.getAttribute(name)));
                    }
                }
                return (Element) open.peek().appendChild(e);
            }

            public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
                if (tag != HTML.Tag.HTML) {
                    open.push(element(tag, attributes));
                }
            }

            public void handleEndTag(HTML.Tag tag, int pos) {
                // The stack iterates from innermost outward; an end tag with no open match is
                // ignored.
                for (Element e : open) {
                    if (e.getTagName().equals(tag.toString()) && e != document.getDocumentElement()) {
                        // Pops every element above the match as well, so with body, p, b open, a
                        // closing p pops both b and p.
                        while (open.pop() != e) {
                            continue;
                        }
                        return;
                    }
                }
            }

            // Simple tags such as br take no children, so they are appended but not pushed.
            public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
                element(tag, attributes);
            }

            public void handleText(char[] text, int pos) {
                open.peek().appendChild(document.createTextNode(new String(text)));
            }
        }, true);
        return document;
    }
}
