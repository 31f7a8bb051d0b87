/*
 * Checks that a status's XML holds its id, code and message as attributes of the root with one
 * child per tag, and that a failed nested status makes its parent fail too.
 */
package com.ralnoro.ci.webanalytics.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class StatusTest {

    @Test
    void xmlCarriesIdCodeMessageAndATagPerAction() {
        Status status = new Status("updatemetric");
        status.addTag("updated", "WebPerformanceInsight:Visits");
        Status demoted = new Status(-1, "Metric 7 not found");
        demoted.addTag("updated", "WebPerformanceInsight:Orders");
        // The parent's code is 0 here, so addUpdates copies the demoted status in whole and also
        // takes its code -1 and its message.
        status.addUpdates(demoted);

        Element root = status.toXml().getDocumentElement();
        assertEquals("updatemetric", root.getAttribute("id"));
        assertEquals("-1", root.getAttribute("code"));
        assertEquals("Metric 7 not found", root.getAttribute("message"));
        // getElementsByTagName searches all descendants, so it finds the parent's own tag and then
        // the tag nested inside the demoted status, in document order.
        NodeList updated = root.getElementsByTagName("updated");
        assertEquals(2, updated.getLength());
        assertEquals("WebPerformanceInsight:Visits", updated.item(0).getTextContent());
        assertEquals("WebPerformanceInsight:Orders", updated.item(1).getTextContent());
    }
}
