package com.ralnoro.ci.webanalytics.flex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flex.messaging.FlexContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The data service of a Flex request: the session's data interface, and the answer of a session
 * that has none.
 */
class DataServiceTest {
    private static MockHttpServletRequest request(MockServletContext context) {
        MockHttpServletRequest request = new MockHttpServletRequest(context);
        FlexContext.setThreadLocalServletConfig(new MockServletConfig(context));
        FlexContext.setThreadLocalHttpRequest(request);
        return request;
    }

    @AfterEach
    void release() {
        FlexContext.clearThreadLocalObjects();
    }

    @Test
    void aNewSessionsDataInterfaceLogsNoHeaderValues() throws Exception {
        MockServletContext context = new MockServletContext();
        context.addInitParameter("bi-host", "localhost");
        context.addInitParameter("bi-user", "webanalyst");
        context.addInitParameter("bi-password", "webanalyst");
        request(context).addHeader("Authorization", "Basic d2ViYW5hbHlzdDp3ZWJhbmFseXN0");
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            assertEquals("webanalyst", new DataService().getDataInterface().getUserContext().getName());
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains("[Authorization]"), log.toString());
        assertFalse(log.toString().contains("d2ViYW5hbHlzdDp3ZWJhbmFseXN0"), log.toString());
    }

    @Test
    void aSessionWithoutUserOrServiceAccountGetsAnErrorDocument() {
        request(new MockServletContext());
        assertEquals("exception", new DataService().getInformationMap("A5WA0001.WA000010").getDocumentElement().getTagName());
    }
}
