package com.ralnoro.ci.webanalytics.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/**
 * A servlet request's parameters, and the one data interface of its session.
 */
class DataRequestTest {

    @Test
    void parametersNeverReadNullAndTheSessionKeepsOneDataInterface() throws Exception {
        MockServletContext context = new MockServletContext();
        context.addInitParameter("bi-host", "localhost");
        context.addInitParameter("bi-user", "webanalyst");
        context.addInitParameter("bi-password", "webanalyst");
        MockHttpServletRequest request = new MockHttpServletRequest(context);
        request.setParameter("webmart", "A5WA0001.WA000010");
        DataRequest dr = new DataRequest(request, new MockHttpServletResponse(), null);
        assertEquals("", dr.getparm("page"));
        dr.setparm("page", "2");
        assertEquals("2", dr.parms().get("page"));
        assertEquals("A5WA0001.WA000010", dr.getparm("webmart"));

        DataInterface di = dr.getDataInterface();
        assertSame(di, DataServlet.getDataInterface(request));
        assertEquals("webanalyst", di.getUserContext().getName());

        // A request of another session given the user's context gets data of its own for it.
        MockHttpServletRequest other = new MockHttpServletRequest(context);
        DataInterface forUser = new DataRequest(other, new MockHttpServletResponse(), di.getUserContext()).getDataInterface();
        assertNotSame(di, forUser);
        assertEquals("webanalyst", forUser.getUserContext().getName());
    }
}
