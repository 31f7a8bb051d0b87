/*
 * Holds the inputs of one page overlay request, filled from request parameters or from an XML
 * document. They yield a cache key, stored process parameters and a JSP URL. Both filling paths
 * check the date string and then compute the key, so a key exists only after one of them has run.
 * Changing the public fields afterwards does not refresh the key. The locale comes from the
 * DataInterface, or the JVM default when it has none.
 */
package com.ralnoro.ci.webanalytics.overlay;

import com.ralnoro.ci.webanalytics.data.Data;
import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.DataRequest;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.services.WebAnalyticsService;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PageOverlayParameters
{
  protected static final String _delimiter = "-";
  public static final String PROFILE_ALL = "ALL";
  public static final String PROFILE_AND = "AND";
  public static final String PROFILE_OR = "OR";
  public String guid;
  public String name;
  public String webmart;
  public String page;
  public String profilesCsv;
  public String profileOperator;
  public String subprofilesCsv;
  public String subprofileOperator;
  public String datestring;
  public String color;
  public String locale;

  protected String _key;
  protected Dom _dom;
  protected DataInterface _di;
  protected Locale _locale;

  /**
   * Used alone, this constructor checks no dates and sets no key, so getKey returns null until set
   * or setKey runs.
   */
  public PageOverlayParameters( DataInterface di )
  {
    _di = di;
    _locale = di.getLocale();
    if( _locale == null )
      _locale = Locale.getDefault();
    locale = _locale.toString();
    _dom = new Dom();
  }

  public PageOverlayParameters(DataRequest request)
  {
    this( request.getDataInterface() );
    webmart = request.getparm("webmart");
    page = request.getparm("page");
    profilesCsv = request.getparm("profilesCsv");
    profileOperator = request.getparm("profileOperator");
    subprofilesCsv = request.getparm("subprofilesCsv");
    subprofileOperator = request.getparm("subprofileOperator");
    datestring = request.getparm("datestring");
    color = request.getparm("color");
    checkDates(_locale);
    setKey();
  }

  public PageOverlayParameters( Document d, DataInterface di )
  {
    this( di );
    set( d );
  }

  protected void set( Document d )
  {
    Element root = d.getDocumentElement();
    guid = root.getAttribute("guid");
    webmart = _dom.findString(root, "webmart");
    name = _dom.findString(root, "name");
    page = _dom.findString(root, "page");
    profilesCsv = _dom.findString(root, "profilesCsv");
    // In XML the operator elements use underscores, profile_operator and subprofile_operator,
    // unlike the request parameter names.
    profileOperator = _dom.findString(root, "profile_operator");
    subprofilesCsv = _dom.findString(root, "subprofilesCsv");
    subprofileOperator = _dom.findString(root, "subprofile_operator");
    datestring = _dom.findString(root, "date");
    color = _dom.findString(root, "color");
    checkDates(_locale);
    setKey();
  }

  protected void checkDates(Locale l)
  {
    Date[] ds = Data.resolveDates(datestring);
    // Requires exactly two resolved dates with the end not before the start; otherwise it throws
    // IllegalArgumentException with a localized message. getStandardDateRange relies on this check
    // having passed.
    if( ds == null || ds.length!=2 )
      throw new IllegalArgumentException( MessageFormat.format( RB.getStringResource("PageOverlay.Parameter.ex.fmt", l),
                                                  MessageFormat.format(RB.getStringResource("PageOverlay.NoDates.ex.fmt", l), datestring) ) );
    Date start = ds[0];
    Date end = ds[1];
    if( end.before(start) )
      throw new IllegalArgumentException( RB.getStringResource("PageOverlay.DateRange.ex.txt", l) );
  }

  public Map getStpParameters()
  {
    Map parms = new HashMap();
    parms.put("overlay_page", page );
    // Example: profilesCsv "a,b" with an empty operator gives profiles "a b" and profile_operator
    // "OR"; an empty list adds neither entry.
    if( profilesCsv != null && profilesCsv.length()>0 )
    {
      String o = profileOperator;
      if( o == null || o.length()==0 )
        o = PROFILE_OR;
      parms.put("profiles", profilesCsv.replaceAll( ",", " " ) );
      parms.put("profile_operator", o.toUpperCase() );
    }
    if( subprofilesCsv != null && subprofilesCsv.length()>0 )
    {
      String o = subprofileOperator;
      if( o == null || o.length()==0 )
        o = PROFILE_OR;
      parms.put("subprofiles", subprofilesCsv.replaceAll( ",", " " ) );
      parms.put("subprofile_operator", o.toUpperCase() );
    }
    Date[] ds = Data.resolveDates(datestring);
    parms.put("dates", WebAnalyticsService.getDate9Range(ds));
    return parms;
  }

  public String getUrlPath( Map extraParams )
  {
    return "pages/fPageOverlay.jsp" + getUrlParameters( extraParams );
  }

  public String getUrlParameters( Map extraParams )
  {
    StringWriter sw = new StringWriter();
    sw.write("?webmart=" + encoded( webmart ) );
    sw.write("&page=" + encoded( page ) );
    sw.write("&profilesCsv=" + encoded( profilesCsv ) );
    sw.write("&profileOperator=" + encoded( profileOperator ) );
    sw.write("&subprofilesCsv=" + encoded( subprofilesCsv ) );
    sw.write("&subprofileOperator=" + encoded( subprofileOperator ) );
    sw.write("&datestring=" + encoded( datestring ) );
    sw.write("&color=" + encoded( color ) );
    // The current time makes each generated URL distinct even when the parameters are identical.
    sw.write("&r=" + System.currentTimeMillis() );
    if( extraParams != null )
    {
      Iterator it = extraParams.entrySet().iterator();
      while ( it.hasNext() )
      {
        Map.Entry me = (Map.Entry)it.next();
        // Only the value is URL-encoded; extra parameter names are written as given.
        sw.write("&" + me.getKey() + "=" + encoded( me.getValue() ) );
      }
    }
    return sw.toString();
  }

  private static String encoded( Object value )
  {
    // String.valueOf turns a null field into the text null before encoding.
    return URLEncoder.encode( String.valueOf( value ), StandardCharsets.UTF_8 );
  }

  public String toString() { return getKey(); }

  protected void setKey()
  {
    // Uses the normalized date range, not the raw datestring, so strings resolving to the same
    // dates share a key. guid, name and color are left out, so Overlay's cache treats overlays
    // that differ only in these as the same.
    _key = webmart + _delimiter +
            page + _delimiter +
            profilesCsv + _delimiter +
            profileOperator + _delimiter +
            subprofilesCsv + _delimiter +
            subprofileOperator + _delimiter +
            getStandardDateRange() +
            _delimiter + locale;
  }

  public String getKey() { return _key; }

  /**
   * Case-insensitive; null or any other operator counts as not AND.
   */
  public boolean isProfileOperatorAnd() { return PROFILE_AND.equalsIgnoreCase(profileOperator); }
  public boolean isSubprofileOperatorAnd() { return PROFILE_AND.equalsIgnoreCase(subprofileOperator); }

  public String getStandardDateRange()
  {
    Date[] ds = Data.resolveDates(datestring);
    return Data.getStandardDateString(ds[0]) + ":" + Data.getStandardDateString(ds[1]);
  }

  public String getDatestring() { return datestring; }
}
