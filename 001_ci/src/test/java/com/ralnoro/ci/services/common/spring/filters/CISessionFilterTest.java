package com.ralnoro.ci.services.common.spring.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.ci.services.common.bctx.Seed;
import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.admin.AdminProxyImpl;
import com.ralnoro.ci.services.common.plugins.listeners.CIHttpSessionListener;

import javax.servlet.http.HttpSessionEvent;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The web session of a signed-in user: its first request prepares it and tells the plug-ins, a
 * second start of the client is turned away, clean-up resets it, and its end reaches the plug-ins
 * and the service context.
 */
class CISessionFilterTest {
    private final MockHttpSession session = new MockHttpSession();

    private MockHttpServletResponse request(CISessionFilter filter, String action, MockFilterChain chain) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ci/" + action);
        request.setSession(session);
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, chain);
        return response;
    }

    @Test
    void aSessionIsPreparedOnceTurnsAwayASecondClientAndEnds() throws Exception {
        ServiceContext user = Seed.start();
        assertNotNull(user);
        CISessionFilter filter = new CISessionFilter();
        filter.setSessionService(user.getSessionService());
        filter.setSecuredUser(user.getUserContext());
        MockFilterConfig config = new MockFilterConfig("ciSessionFilter");
        config.addInitParameter("ci.init.actions", "CIStart.do;Launch.do");
        filter.init(config);

        MockFilterChain first = new MockFilterChain();
        request(filter, "CIStart.do", first);
        assertNotNull(first.getRequest(), "the request goes on");
        assertEquals(Boolean.TRUE, session.getAttribute(CISessionFilter.LOGGED_IN));
        assertEquals(Boolean.TRUE, user.getSessionContext().getAttribute("ci_shell_initialized"));
        assertEquals(1, new AdminProxyImpl().getUserSessions().size(), "the plug-ins know the session");

        MockFilterChain second = new MockFilterChain();
        MockHttpServletResponse turnedAway = request(filter, "Launch.do", second);
        assertEquals("/ci/CINewClientNotAllowed.jsp", turnedAway.getRedirectedUrl());
        assertNull(second.getRequest());
        MockFilterChain flex = new MockFilterChain();
        request(filter, "amf", flex);
        assertNotNull(flex.getRequest());

        request(filter, "CICleanUp", new MockFilterChain());
        assertNull(session.getAttribute(CISessionFilter.LOGGED_IN));
        assertEquals(Boolean.FALSE, user.getSessionContext().getAttribute("ci_shell_initialized"));

        new CIHttpSessionListener().sessionDestroyed(new HttpSessionEvent(session));
        assertTrue(new AdminProxyImpl().getUserSessions().isEmpty());
        assertFalse(ServiceContext.isAvailable());
    }
}
