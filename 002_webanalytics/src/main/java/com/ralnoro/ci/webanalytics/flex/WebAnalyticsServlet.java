/*
 * Serves XML over HTTP GET: doGet picks a handler from the prefix of the "request" parameter, and
 * each handler writes a DOM document as UTF-8 XML. The monitor and funnel handlers get their
 * objects through getServiceObject. That method keeps a bounded list in the session attribute
 * "service-objects", reuses a live entry whose key matches, and otherwise fetches metadata and
 * builds a new service. The list's limit is read once in init, and every later call uses it.
 */
package com.ralnoro.ci.webanalytics.flex;

import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.DataServlet;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.metadata.WebAnalyticsInterface;
import com.ralnoro.ci.webanalytics.metadata.WebFunnelInterface;
import com.ralnoro.ci.webanalytics.metadata.WebPerformanceMonitorInterface;
import com.ralnoro.ci.webanalytics.services.WebFunnelService;
import com.ralnoro.ci.webanalytics.services.WebPerformanceMonitorService;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Servlet that serves XML for performance monitors, funnels and metadata requests.
 *
 */
public class WebAnalyticsServlet extends DataServlet
{
  /**
   * Cap on each session's cached service list, read by getServiceObject.
   */
  private int _maxServiceObjects;

  public void init( ServletConfig cfg )
  {
    super.init( cfg );

    ServletContext ctx = cfg.getServletContext();
    // The value 3 stays when the init parameter is missing or not an integer, because the empty
    // catch swallows Integer.valueOf's failure.
    _maxServiceObjects = 3;
    try
    {
      _maxServiceObjects = Integer.valueOf(ctx.getInitParameter("max-service-objects"));
    }
    catch (Exception ex) {}
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response )
    throws IOException, ServletException
  {
    // Dispatch to a handler based on the prefix of the "request" parameter
    try
    {
      // getParm turns an absent parameter into "", so startsWith never sees null; an absent or
      // unknown value falls through to handler, which writes nothing.
      String req = getParm(request, "request");
      if( req.startsWith("monitor-") )
        monitorHandler( request, response );
      else if( req.startsWith("funnel-") )
        funnelHandler( request, response );
      else
        handler( request, response );
    }
    catch( Exception ex )
    {
      // A failure before the response is written answers with an error status.
      ex.printStackTrace();
      if (!response.isCommitted()) response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.toString());
    }
  }

  /**
   * Performance Monitor Handler
   */
  public void monitorHandler( HttpServletRequest request, HttpServletResponse response )
     throws Exception
  {
    String req = getParm(request, "request");
    // Only monitor-xml, in any letter case, produces output. doGet's prefix test is
    // case-sensitive, so "Monitor-xml" never reaches here.
    if( req.equalsIgnoreCase("monitor-xml") )
    {
      WebPerformanceMonitorInterface pmi = getPerformanceMonitor( request, getParm(request, "key") );
      Document document = pmi.run( getParm(request, "date"), request.getLocale() );
      response.setContentType("text/xml;charset=UTF-8");
      response.getWriter().write( new Dom().nodestring( document, true ));
    }
  }

  /**
   * Funnel handler
   */
  public void funnelHandler( HttpServletRequest request, HttpServletResponse response )
     throws Exception
  {
    String req = getParm(request, "request");
    if( req.equalsIgnoreCase("funnel-xml") )
    {
      WebFunnelInterface fi = getFunnel( request, getParm(request, "key") );
      // The two middle arguments of run are null; only the date and the request locale come from
      // the request.
      Document document = fi.run( getParm(request, "date"), null, null, request.getLocale() );
      response.setContentType("text/xml;charset=UTF-8");
      response.getWriter().write( new Dom().nodestring( document, true ));
    }
  }

  public void handler( HttpServletRequest request, HttpServletResponse response )
       throws Exception
  {
    Document document = null;
    String req = getParm(request, "request");
    if( req.equalsIgnoreCase( "metadata-get" ) )
    {
      // Flag bits passed to DataInterface.metadata()
      int flags = 0;
      // Example: typefolders=true and url=TRUE give 0x8000 | 1 = 0x8001; any other value leaves
      // that bit clear.
      if( getParmBoolean( request, "typefolders" ) )
        flags |= 0x8000;
      if( getParmBoolean( request, "url" ) )
        flags |= 1;
      document = getDataInterface(request).metadata( getParm(request, "key"), flags );
    }

    // Any request value other than metadata-get leaves document null, so no body is written.
    if( document != null )
    {
      response.setContentType("text/xml;charset=UTF-8");
      response.getWriter().write( new Dom().nodestring( document, true ));
    }
  }

  /*
   * Service objects are cached in the session. Only the most recent ones are kept; the limit
   * comes from the max-service-objects init parameter and defaults to three per session.
   *
   */
  private WebPerformanceMonitorInterface getPerformanceMonitor( HttpServletRequest request, String key )
    throws Exception
  {
    return (WebPerformanceMonitorInterface) getServiceObject( request, getDataInterface(request), key );
  }

  private WebFunnelInterface getFunnel( HttpServletRequest request, String key ) throws Exception
  {
    return (WebFunnelInterface) getServiceObject ( request, getDataInterface(request), key );
  }

  /**
   * Synchronized on the servlet, so concurrent requests cannot interleave changes to a list.
   * Returns a cached match, else a new service built from fetched metadata, else null when the
   * fetch, the type descriptor or the type name gives nothing usable.
   */
  protected synchronized Object getServiceObject( HttpServletRequest request, DataInterface di, String key ) throws Exception
  {
    List serviceObjects = (List) request.getSession().getAttribute("service-objects");
    if( serviceObjects == null )
    {
      serviceObjects = new LinkedList();
      request.getSession().setAttribute("service-objects",serviceObjects);
    }
    Iterator it = serviceObjects.iterator();

    Object o = null;
    // Example: "abc+def" contains '+', so it is compared with entity keys; "abc" is compared with
    // repository keys, ignoring case in both.
    boolean isEntityKey = true;

    // Keys containing '+' are entity keys, others are repository keys
    if( key.indexOf("+") == -1 )
      isEntityKey = false;

    while( it.hasNext() )
    {
      o = ((WebAnalyticsInterface)it.next());
      MetadataInterface mi =
        ((WebAnalyticsInterface)o).getMetadataInterface();

      // Deleted or destroyed entries are skipped but stay in the list and still count toward the
      // cap.
      if( mi.isDeleted() )
      {
        o = null;
        continue;
      }
      if( mi.isDestroyed() )
      {
        o = null;
        continue;
      }
      if( isEntityKey )
      {
        if( mi.getEntityKey().equalsIgnoreCase(key) )
          break;
      }
      else if( mi.getReposKey().equalsIgnoreCase(key) )
        break;
      // Resetting o on each miss leaves it non-null after the loop only when break fired on a live
      // match.
      o = null;
    }
    MetadataInterface mi;
    TypeDescriptorInterface tdi;
    if( o == null && ( (( mi = di.fetch( key )) != null) && ((tdi = mi.getTypeDescriptor()) != null) ) )
    {
      String type = tdi.getTypeName().toLowerCase();
      o = null;
      // Type names are compared lowercased; any other type yields null and nothing is cached.
      if( type.equals("webperformancemonitor") )
        o = new WebPerformanceMonitorService( mi );
      else if( type.equals("webfunnel") )
        o = new WebFunnelService( mi );
      if( o != null )
      {
        // Got it ; make sure not to keep too many
        if( serviceObjects.size() == _maxServiceObjects )
        {
          Object first = serviceObjects.get(0);
          serviceObjects.remove( first );
          if( first instanceof WebAnalyticsInterface )
            ((WebAnalyticsInterface)first).clear();
        }
        serviceObjects.add( o );
      }
    }
    return o;
  }

  private String getParm(HttpServletRequest request, String name)
  {
    String value = request.getParameter(name);
    return value != null ? value : "";
  }

  public boolean getParmBoolean( HttpServletRequest request, String name)
  {
    // Only "true" in any case gives true; absent, empty or other values give false.
    boolean code = false;
    String value = getParm( request, name );
    if (value != null)
      code = value.equalsIgnoreCase("true");
    return code;
  }
}
