package com.ralnoro.ci.services.common.spring.filters;

import com.ralnoro.ci.services.common.Constants;
import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.plugins.CIPlugin;
import com.ralnoro.ci.services.common.util.ContextHolder;
import com.ralnoro.ci.services.common.util.StringUtil;
import com.ralnoro.framework.webapp.servlet.OncePerRequestFilter;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet Filter to manage access to the CI Classic UI.  It:
 * <ul>
 *  <li>Prevents multiple sessions from hitting the custom code of the Classic UI.</li>
 *  <li>Properly handles login and setup of Classic UI.</li>
 *  <li>Properly handles cleanup.</li>
 * </ul>
 */


public class CISessionFilter extends OncePerRequestFilter {
	
	public static final String PLUGIN_TYPE = "com.ralnoro.ci.services.common.plugins.CIPlugin";
	public static final String LOGGED_IN = "ci.init.login.processing.complete";
		
	private static final Logger logger = Logger.getLogger(CISessionFilter.class);

	//Valid system actions for processing
	private static final String CI_CLEANUP  = "CICleanUp";
	
	//Page shown when an init action is requested on an already prepared session
	private static final String SESS_IN_USE_JSP = "CINewClientNotAllowed.jsp";
	
	// Init param values
	private static final String INIT_ACTIONS = "ci.init.actions";
	
	// Bean injections
	private SessionServiceInterface sessionService;
	private UserContextInterface securedUser;
		
	// list of init actions
	protected TreeSet<String> initActions = new TreeSet<String>();
	
	
	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void onDoFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws ServletException, IOException {
				
		HttpRequestValues req = new HttpRequestValues(servletRequest, servletResponse);	
		
		// AMF endpoints and static .js, .xml and .css requests skip all session handling and go
		// straight down the chain.
		if (processingRequired(req)) {
			//This is a request to the server, let's do something about it.
			
			if (!req.action.equals(CI_CLEANUP)) {
	    		// Login processing runs once per session. After login() sets LOGGED_IN, an init
	    		// action or an empty action is redirected to the in-use page and never reaches the
	    		// chain.
	    		if (req.loginProcessed) {
	    			//Session already prepared and login complete	    		
	    			if (initActions.contains(req.action) || StringUtil.isEmpty(req.action)) {
	    				// prefix is the path up to the last slash, so /app/ci/Start.do redirects
	    				// to /app/ci/CINewClientNotAllowed.jsp.
	    				String url = req.prefix + "/" + SESS_IN_USE_JSP;
	                    req.response.sendRedirect(req.response.encodeRedirectURL(url));	    				
	    				return;	                    
	    			}
	            }
	    		else if (req.securityContext != null) {    			    		
	    			//The user has an active security context and the session has not yet been
	    			//prepared, so need to handle login processing steps.
	    			login(req);    			
	    		}    		    			
			}
			else {
				//Request is clearing the session context, let's cleanup
				cleanup(req);
			}
		}				
		
		// pass the request along the filter chain
		chain.doFilter(servletRequest, servletResponse);					
	}
	
	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		// ci.init.actions is a semicolon-separated list. With no parameter, the set stays empty
		// and only an empty action counts as an init request.
		super.init(filterConfig);
		String urls = filterConfig.getInitParameter(INIT_ACTIONS);
        if (null != urls) {
        	StringTokenizer token = new StringTokenizer(urls.trim(), ";");
            while (token.hasMoreTokens()) {
            	initActions.add(token.nextToken());
            }
        }	
	}
	
	public void setSessionService(SessionServiceInterface ssi) {
		this.sessionService = ssi;		
	}
	
	public void setSecuredUser(UserContextInterface u) {
		this.securedUser = u;		
	}
	
	private boolean processingRequired(HttpRequestValues req) {
		String action = req.action == null ? "" : req.action.toLowerCase();				
		if (action.equals("amf") || action.equals("ci-polling-amf") || action.endsWith(".js") || action.endsWith(".xml") || action.endsWith(".js") || action.endsWith(".css")) {
			return false;	//not processing these files
		}
		return true;
	}
	
	
	/*
	 * Action: CICleanup
	 * 
	 * User/session has requested or is being forced to logout.  Perform the following.
	 * 1. Clear the session variable that marks this session as logged in.
	 * 2. Update the platform session variable accordingly.
	 */
	private void cleanup(HttpRequestValues req) {		
		// Errors are logged, not rethrown, so the request still continues down the chain.
		try {			
			req.sess.removeAttribute(LOGGED_IN);        	        			
			updatePlatformSession(req,false);		
		}
		catch (Throwable t){
			logger.error(t.getMessage(),t);
		}		
	}
	
	
	/*
	 * Any action:
	 * 
	 * User/session has just logged in. Perform the following.
	 * 1. Set the session variable that marks this session as logged in.
	 * 2. Update the platform session variable accordingly.
	 * 3. Fire Plugin.sessionCreated() events.
	 */
    private void login(HttpRequestValues req) {    	
		// If a plugin throws, later plugins are not notified, but LOGGED_IN stays set.
		try {
			req.sess.setAttribute(LOGGED_IN, Boolean.TRUE);	        
	        updatePlatformSession(req,true);							
	        //inform the plugins
			List<CIPlugin> listeners = ContextHolder.getBeansForInterface(PLUGIN_TYPE);
	        for (CIPlugin listener : listeners) {
	            listener.sessionCreated();
	        }       
		}
		catch (Throwable t){
			logger.error(t.getMessage(),t);
		}    	
    }
        
    //Marks the platform session as having (or no longer having) an initialized shell
    private void updatePlatformSession(HttpRequestValues req, Boolean flag) {
		try {        	
			// Without a session service or a security context the platform flag is not touched. A
			// session already pending destruction is also skipped.
			if (null != sessionService  && req.securityContext != null) {
				SessionContextInterface sctx = sessionService.getSessionContext(securedUser, ServiceContext.get().getSessionId());
	    		if (sctx != null && !sctx.isDestroyPending()) {
	        		sctx.setAttribute(Constants.CISHELL_INITIALIZED, flag);
	    		}			
			}
		}
		catch (Throwable t) {
			logger.error(t.getMessage(),t);
		}
	}	
}
