package com.ralnoro.ci.webanalytics.data;

import com.ralnoro.services.user.UserContextInterface;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The base of the web application's servlets: the data interface of the user's session, shared
 * with the Flex services under the session attribute "data-interface" and made on first use, as the
 * Flex services make it, for the session's signed-in user (sasRemote.UserContext_s), else from
 * the context parameters bi-host, bi-port (8561), bi-user, bi-password, bi-domain, bi-services and
 * bi-config.
 */
public class DataServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    public void init(ServletConfig cfg) {
        try {
            // A ServletException is rethrown unchecked, because this override declares no checked
            // exception.
            super.init(cfg);
        } catch (ServletException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the data interface of the request's session, in the request's locale
     */
    public static DataInterface getDataInterface(HttpServletRequest request) throws Exception {
        HttpSession session = request.getSession();
        // Locking the session means concurrent requests of one session create only one interface.
        synchronized (session) {
            DataInterface di = (DataInterface) session.getAttribute("data-interface");
            UserContextInterface user = (UserContextInterface) session.getAttribute("sasRemote.UserContext_s");
            // The session's signed-in user takes precedence over the context parameters.
            if (di == null && user != null) {
                di = new Data(user);
                session.setAttribute("data-interface", di);
            } else if (di == null) {
                ServletContext ctx = session.getServletContext();
                String port = ctx.getInitParameter("bi-port");
                String domain = ctx.getInitParameter("bi-domain");
                // With bi-host "h", bi-user "u", bi-password "p" and no bi-port or bi-domain, the
                // connection string is "h:8561/u:p". A bi-domain "d" makes it "h:8561/u:p/d". A
                // missing host, user or password becomes the text "null". bi-config is appended to
                // the real path as given.
                di = Data.createdata(ctx.getInitParameter("bi-host") + ":" + (port == null ? "8561" : port) + "/"
                        + ctx.getInitParameter("bi-user") + ":" + ctx.getInitParameter("bi-password")
                        + (domain == null ? "" : "/" + domain), ctx.getInitParameter("bi-services"),
                        ctx.getRealPath("/") + ctx.getInitParameter("bi-config"), null);
                session.setAttribute("data-interface", di);
            }
            return di;
        }
    }

    /**
     * @return "scheme://server:port/context" of the request
     */
    public static String getFullContext(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":"
                + request.getServerPort() + request.getContextPath();
    }

    /**
     * Writes an error message into the HTML page of the response: the style sheet and a div of the
     * class and id holding the message, which the caller has made HTML (its URLs escaped).
     */
    public static void writeHtmlException(DataRequest request, String message, String cssClass, String stylesheet, String id) throws IOException {
        // stylesheet, id and cssClass go into quoted attributes as given, so they must hold no
        // double quote.
        Writer writer = request.getWriter("text/html;charset=UTF-8");
        writer.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + stylesheet + "\"/>\n");
        writer.write("<div id=\"" + id + "\" class=\"" + cssClass + "\">" + message + "</div>\n");
    }
}
