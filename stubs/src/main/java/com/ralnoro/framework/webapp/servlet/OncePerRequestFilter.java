package com.ralnoro.framework.webapp.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Stand-in for the vendor web framework: a servlet filter whose onDoFilter runs once per request,
 * however often the request passes it (forwards, includes).
 */
public abstract class OncePerRequestFilter implements Filter {
    private String _name = getClass().getName();

    public void init(FilterConfig filterConfig) throws ServletException {
        if (filterConfig != null && filterConfig.getFilterName() != null) {
            _name = filterConfig.getFilterName();
        }
    }

    public final void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String done = _name + ".FILTERED";
        if (request.getAttribute(done) != null) {
            chain.doFilter(request, response);
            return;
        }
        request.setAttribute(done, Boolean.TRUE);
        try {
            onDoFilter(request, response, chain);
        } finally {
            request.removeAttribute(done);
        }
    }

    protected abstract void onDoFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws ServletException, IOException;

    public void destroy() {
    }
}
