/*
 * Captures, once per request, the values CISessionFilter uses to route a request: the response,
 * the URI split at its last slash into prefix and action, the existing session if any, that
 * session's logged-in flag and the Spring security context.
 */
package com.ralnoro.ci.services.common.spring.filters;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class HttpRequestValues {

	public HttpSession sess;
	public HttpServletResponse response;
	public SecurityContext securityContext;	
	public String uri;
	public String prefix;
	public String action;
	public Boolean loginProcessed = Boolean.FALSE;
		
	public HttpRequestValues(ServletRequest servletRequest, ServletResponse servletResponse) {
		try {
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			this.response = (HttpServletResponse) servletResponse;		
						
			this.uri = request.getRequestURI();		
			// For /app/ci/Start.jsp, prefix is /app/ci and action is Start.jsp, while a URI ending
			// in a slash gives an empty action.
			this.prefix = uri.substring(0, uri.lastIndexOf("/"));
			this.action = uri.substring(uri.lastIndexOf("/") + 1);		
							
			// Get the session.  If none, don't do more checks.
			this.sess = request.getSession(false);
			if (this.sess != null) {
				loginProcessed = (Boolean)this.sess.getAttribute(CISessionFilter.LOGGED_IN); 
				// A session that lacks the flag counts as not logged in.
				loginProcessed = loginProcessed == null ? Boolean.FALSE : loginProcessed;
				this.securityContext = SecurityContextHolder.getContext();			
			}							
		}
		catch (Throwable t) {
			// Errors are only printed, so fields set before the failure keep their values and the
			// rest stay null.
			t.printStackTrace();
		}
	}
}
