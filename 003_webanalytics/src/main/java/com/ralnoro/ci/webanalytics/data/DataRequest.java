package com.ralnoro.ci.webanalytics.data;

import com.ralnoro.services.user.UserContextInterface;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A request to a servlet of the web application: its parameters, which the servlet may add to,
 * and the data interface of its session.
 */
public class DataRequest {
    private final HttpServletRequest _request;
    private final HttpServletResponse _response;
    private final UserContextInterface _userContext;
    /**
     * LinkedHashMap keeps the request's parameter order. setparm replaces a value in place or
     * appends a new name at the end.
     */
    private final Map<String, String> _parms = new LinkedHashMap<String, String>();

    public DataRequest(HttpServletRequest request, HttpServletResponse response, UserContextInterface userContext) {
        _request = request;
        _response = response;
        _userContext = userContext;
        for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            // getParameter gives only the first value of a repeated parameter, so any later values
            // are dropped.
            _parms.put(name, request.getParameter(name));
        }
    }

    /**
     * This returns the live map, so changes made through it are seen by getparm and by later
     * callers.
     */
    public Map<String, String> parms() {
        return _parms;
    }

    /**
     * @return the parameter, "" when the request has none of that name
     */
    public String getparm(String name) {
        String value = _parms.get(name);
        return value == null ? "" : value;
    }

    public void setparm(String name, String value) {
        _parms.put(name, value);
    }

    /**
     * @return the data interface of the request's session; made for the user context the request
     *         was given, when it has one, else from the settings
     * @throws IllegalStateException when the metadata server refuses it
     */
    public DataInterface getDataInterface() {
        try {
            // The given user context is used only when the session has no interface yet. An
            // interface already in the session is kept. getSession() creates a session if there is
            // none.
            if (_userContext != null && _request.getSession().getAttribute("data-interface") == null) {
                _request.getSession().setAttribute("data-interface", new Data(_userContext));
            }
            return DataServlet.getDataInterface(_request);
        } catch (Exception e) {
            // Checked failures become unchecked, so callers need no throws clause. The message and
            // the cause are kept.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public HttpServletRequest getRequest() {
        return _request;
    }

    public Writer getWriter(String contentType) throws IOException {
        // The content type, with its charset, must be set before getWriter, or the writer ignores
        // the charset.
        _response.setContentType(contentType);
        return _response.getWriter();
    }
}
