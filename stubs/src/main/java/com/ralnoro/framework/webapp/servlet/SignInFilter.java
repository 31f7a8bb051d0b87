package com.ralnoro.framework.webapp.servlet;

import com.ralnoro.services.user.UserService;
import com.ralnoro.services.user.UserServiceInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Stand-in for the platform's web sign-in. Each web session is signed in once through the user
 * service stand-in as the user the context parameters bi-user and bi-password name; the user's
 * context is kept in the session attribute sasRemote.UserContext_s. Each request of the session
 * runs with a security context whose name is the user and whose credentials are the session's
 * shared key. A request to /Logoff logs the user off: the session ends within that request, under
 * its security context.
 */
public class SignInFilter implements Filter {
    public static final String USER_CONTEXT = "sasRemote.UserContext_s";
    private static final String SHARED_KEY = SignInFilter.class.getName() + ".sharedKey";

    private UserServiceInterface _users;

    public void init(FilterConfig config) {
        _users = new UserService();
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest http = (HttpServletRequest) request;
        HttpSession session = http.getSession();
        ServletContext context = session.getServletContext();
        String user = context.getInitParameter("bi-user");
        synchronized (session) {
            if (session.getAttribute(USER_CONTEXT) == null) {
                try {
                    session.setAttribute(USER_CONTEXT, _users.newUser(user, context.getInitParameter("bi-password"), context.getInitParameter("bi-domain")));
                } catch (Exception e) {
                    throw new ServletException("The user " + user + " cannot sign in: " + e.getMessage(), e);
                }
                session.setAttribute(SHARED_KEY, UUID.randomUUID().toString());
            }
        }
        String key = (String) session.getAttribute(SHARED_KEY);
        UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(user, key, Collections.emptyList());
        authentication.setDetails(key);
        SecurityContextHolder.getContext().setAuthentication(authentication);
        try {
            if (http.getRequestURI().equals(http.getContextPath() + "/Logoff")) {
                session.invalidate();
                response.setContentType("text/plain");
                response.getWriter().println(user + " is logged off.");
            } else {
                chain.doFilter(request, response);
            }
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    public void destroy() {
    }
}
