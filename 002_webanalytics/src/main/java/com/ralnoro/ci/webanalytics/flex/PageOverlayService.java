/*
 * Serves page-overlay requests as XML DOM documents: page key lookups, overlay generation from
 * saved or ad hoc parameters, and creation, update and retrieval of saved overlay definitions.
 * Both getPageOverlay and getExploratoryPageOverlay build a PageOverlayParameters object and pass
 * it to generatePageOverlay. That method resolves the webmart, parses the page HTML and renders
 * the overlay. It then fills a pageoverlay document with the page and overlay URLs, indicators,
 * messages and the parameters used. The public methods wrap their main work in catch-all handlers
 * and report failure inside the returned document as an error element, a Status code of -1 or a
 * null document. All XML goes through one shared Dom helper; update always clears the cache
 * afterwards, and create clears it after a successful call.
 */
package com.ralnoro.ci.webanalytics.flex;

import com.ralnoro.ci.webanalytics.data.Data;
import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.data.HtmlParser;
import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.ci.webanalytics.metadata.PageOverlayInterface;
import com.ralnoro.ci.webanalytics.metadata.WebMartInterface;
import com.ralnoro.ci.webanalytics.overlay.Overlay;
import com.ralnoro.ci.webanalytics.overlay.PageOverlay;
import com.ralnoro.ci.webanalytics.overlay.PageOverlayParameters;
import com.ralnoro.ci.webanalytics.overlay.SavedPageOverlayParameters;
import com.ralnoro.ci.webanalytics.overlay.WebAnalyticsHtmlParser;
import com.ralnoro.ci.webanalytics.services.WebMartService;
import com.ralnoro.services.webdav.DAVException;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PageOverlayService extends WebAnalyticsService {
    
    /**
     * Shared XML helper used to build and read every document in this service.
     */
    private Dom _dom = new Dom();
    
    
    /**
     * Falls back to 0 when the webmart interface is null or the lookup throws, so callers get a
     * pagesk of 0 rather than an error; purpose is echoed back as an attribute so the caller can
     * match the reply to its request.
     */
    public Document getPageSk( String webmartId, String url, String purpose )
    {
        
    	// get the page SK
    	int result = 0;
    	try {
    	    WebMartInterface wmi = WebMartService.getWebMartInterface( webmartId, getDataInterface() );
            if( wmi != null )
            {
                result = wmi.getPageSk( url );
            }
    	} catch( Throwable t ) { t.printStackTrace(); }
    	
    	// return the SK encoded into XML
    	Document d = _dom.create("getpagesk");
    	d.getDocumentElement().setAttribute( "purpose", purpose );
    	_dom.setInt( d.getDocumentElement(), "pagesk", result, 0 );
    	return d;
    }
    

    /**
     * Builds SavedPageOverlayParameters from the key plus the caller's date string and subprofile
     * list and operator, then renders them through generatePageOverlay.
     */
    public Document getPageOverlay( String key, String datestring, 
    		String subprofilesCsv, String subprofileop, 
    		String indicator, String userAgent, int viewerId )
    {
    	Document result = _dom.create( "pageoverlay" );
    	Element root = result.getDocumentElement();
    	System.out.println( "getPageOverlay(" + key + ", " + datestring + ", [" + 
    			subprofilesCsv + "], " + subprofileop + ")" ); 
    	DataInterface di = getDataInterface();
    	try {
    	    SavedPageOverlayParameters p = 
    	    	new SavedPageOverlayParameters( key, datestring, 
    	    			subprofilesCsv, subprofileop, di );
    	    // If building the parameters throws, result is still the empty document created above,
    	    // so the error element added below lands in the document that is returned.
    	    result = generatePageOverlay( p, indicator, userAgent, viewerId );
    	} catch( Throwable t ) { 
    		t.printStackTrace(); 
    		_dom.addElement( root, "error", getStpErrorMessage( t ) ); 
    	}
    	System.out.println( "Result = " + _dom.nodestring( result ) );
    	return result;
    }
    

    /**
     * Renders an overlay from a full parameters document instead of a saved key; a non-null
     * datestring overwrites the date element of the caller's own document before it is used.
     */
    public Document getExploratoryPageOverlay( Document parametersDoc, String datestring, 
    		String indicator, String userAgent, int viewerId )
    {
    	Document result = _dom.create( "pageoverlay" );
    	Element root = result.getDocumentElement();
    	
    	// see if the user wants the date range to be overridden
    	if( datestring != null )
    	{
    		_dom.setElement( parametersDoc.getDocumentElement(), "date", datestring );
    	}
    	
    	System.out.println( "getExploratoryPageOverlay(datestring=" + datestring + 
    			") parameters =" + _dom.nodestring( parametersDoc ) );
    	try {
    	    // createOverlayParameters fills in a missing page key or URL before the parameters
    	    // object is built.
    	    PageOverlayParameters p = createOverlayParameters( parametersDoc );
    	    result = generatePageOverlay( p, indicator, userAgent, viewerId );
    	} catch( Throwable t ) { 
    		t.printStackTrace(); 
    		_dom.addElement( root, "error", getStpErrorMessage( t ) ); 
    	}
    	System.out.println( "Result = " + _dom.nodestring( result ) );
    	return result;
    }
    
    
    /**
     * Failures inside the try become an error element on the root, and the finally block still
     * records the title, dates and request parameters so the reply shows what was asked for.
     */
    private Document generatePageOverlay( 
    		PageOverlayParameters p, String indicator, String userAgent, int viewerId ) 
    {
    	Document result = _dom.create( "pageoverlay" );
    	Element root = result.getDocumentElement();
    	
    	// Assumed to be good throughout all the processing,
    	// can simply copy into the output XML at the end in the finally block.
    	String name = p.name;
    	String datestring = p.datestring;
    	String webmart = p.webmart;
    	
    	// Replaced during the first try step
    	String webmartName = "";
    	// Start empty so the finally block writes empty attributes if the webmart lookup or title
    	// step fails before these are replaced.
    	String title = "";
    	DataInterface di = getDataInterface();
    	    	
    	System.out.println( "----------------------------------------------------------" );
    	System.out.println( "generatePageOverlay(indicator=" + indicator + 
    			", viewerId=" + viewerId + ")" );
    	System.out.println( "   userAgent  = " + userAgent );
    	System.out.println( "   parameters = " + p );
    	System.out.println( "----------------------------------------------------------" );
    	
    	try {

    	    WebMartInterface wmi = WebMartService.getWebMartInterface( p.webmart, di );
    		
    	    // Set the webmart name, for the finally block to copy into the XML.
    		webmartName = wmi.getName();
    		
    		// generate the title of the resulting web page.
    		title = getTitle( wmi, 
    				datestring, p.profilesCsv, p.profileOperator, 
    				p.subprofilesCsv, p.subprofileOperator, 
    				di.getLocale() );
    		
    		// get the page overlay for the page.  
    		int pagesk = Integer.parseInt( p.page );
    		
    		// save the URL of the page in the result
    		_dom.setStringValue( _dom.addElement( root, "pageUrl" ), wmi.getUrl( pagesk ) );
    		
    		// The parser is passed both to the overlay renderer and later to
    		// setPageOverlayMessages, which reads its redirect state and parsed document.
    		HtmlParser parser = WebAnalyticsHtmlParser.getParser( di, 
    				WebAnalyticsHtmlParser.makeKey( p.webmart, pagesk ), 
    				userAgent, pagesk, wmi );
    		
    		PageOverlay po = Overlay.getOverlay( p, wmi, di );
    		// Only the side effects on po matter here; po is read afterwards for indicators,
    		// messages and the master document.
    		po.getOverlayPageHtml( di, wmi, parser, getFullContext(), p.color, indicator );
    		
    		// set overlayUrl to a URL suitable for calling with different indicator 
    		// and viewer ID values.
    		Map extraParameters = new HashMap();
			// indicator is left out when null, while viewerId is always added as text, for example
			// 7 becomes "7", so the URL can be reissued with other indicator and viewer values.
			if( indicator != null ) {
			    extraParameters.put( "indicator", indicator );
			}
			extraParameters.put( "viewerId", "" + viewerId );
    		_dom.setStringValue( _dom.addElement( root, "overlayUrl" ), 
    				p.getUrlPath( extraParameters ) );
    		
    		// set indicators into the metadata
    		setPageOverlayIndicators( po, result );
    		
    		// If no error, add any warnings to the metadata.  If there is 
    		// error, it will be added in the catch block below.
    		setPageOverlayMessages( po, parser, di.getLocale(), result );
    		
    	} catch( Throwable t ) { 
    		t.printStackTrace();
    		// set the error in the metadata
    		_dom.addElement( root, "error", getStpErrorMessage( t ) );
    	} finally {
    		// fill out the metadata with parameters used
			_dom.setStringValue( _dom.addElement( root, "title" ), title );
			// dates holds the resolved range as epoch milliseconds joined by a comma: entries at
			// 1000 and 2000 ms give "1000,2000", a single entry gives "1000" and an empty range
			// gives "".
			Date[] range = Data.resolveDates( datestring );
			String dates = "";
			if( range.length > 0 )
			{
				dates += range[0].getTime() + "";
				if( range.length > 1 )
				{
					dates += "," + range[1].getTime();
				}
			}
			root.setAttribute( "name", name );
			root.setAttribute( "webmart", webmart );
			root.setAttribute( "webmartname", webmartName );
			root.setAttribute( "dates",  dates );
			root.setAttribute( "datestring", datestring );
			root.setAttribute( "page", p.page );
    	}
    	
    	return result;
    }
    


    /**
     * Derives a new definition from another one: webmart comes from the other root's attribute,
     * profile, subprofile and date elements are copied as strings, and name, page and userAgent
     * come from the arguments. Returns null if anything throws.
     */
    public Document createPageOverlayParametersFrom( Document otherDefinition,
    		String pageSk, String userAgent, String label )
    {
        Document poParams = null;
        
        try {
            System.out.println( "createPageOverlayParametersFrom()\n" + 
            		_dom.nodestring( otherDefinition ) );
            poParams = _dom.create( "pageoverlay-parameters" );
            Element root = poParams.getDocumentElement();
            Element fd = otherDefinition.getDocumentElement();
            _dom.addElement( root, "webmart", 
            		otherDefinition.getDocumentElement().getAttribute( "webmart" ) );
            _dom.addElement( root, "name", label );
            _dom.addElement( root, "page", pageSk );
            _dom.addElement( root, "profilesCsv", 
            		_dom.getString( fd, "profilesCsv" ) );
            _dom.addElement( root, "profile_operator", 
            		_dom.getString( fd, "profile_operator" ) );
            _dom.addElement( root, "subprofilesCsv", 
            		_dom.getString( fd, "subprofilesCsv" ) );
            _dom.addElement( root, "subprofile_operator", 
            		_dom.getString( fd, "subprofile_operator" ) );
            _dom.addElement( root, "date", 
            		_dom.getString( fd, "date" ) );
            _dom.addElement( root, "userAgent", userAgent );
        } catch( Throwable t ) { t.printStackTrace(); poParams = null; }
        
        return poParams;
    }
    

    /**
     * Subprofile elements are removed from the caller's document before it is stored, so the saved
     * definition keeps no subprofile selection; the cache is cleared whether or not the update
     * succeeded, and failure becomes Status code -1 with the exception message.
     */
    public Document updatePageOverlay( String key, Document parameters )
    {
    	Status s = new Status( key );
    	try {
    	    Element root = parameters.getDocumentElement();
    	    // drop the subprofile settings before updating
    	    
    	    _dom.removeElement( root, "subprofilesCsv" );
            _dom.removeElement( root, "subprofile_operator" );
    	    
    		System.out.println( "updatePageOverlay(" + key + "):" + _dom.nodestring( parameters ) );
    		getWebMartServiceFacade().update( key, parameters, getDataInterface() );
    	} catch( Throwable t ) { t.printStackTrace(); s.setCode( -1 ); s.setMessage( t.getMessage() ); }
    	clearCache();
    	return s.toXml();
    }
    

    public Document createPageOverlay( String folder, String name, String webmart, Document parameters )
    {
    	Document document = null;
    	System.out.println( "createPageOverlay(" + folder + ", " + name + ", " + webmart + ")" );
    	System.out.println( _dom.nodestring( parameters ) );
    	try {
        	Element root = parameters.getDocumentElement();
        	// The stored name is URL-encoded in UTF-8, so "Top pages" is saved as "Top+pages";
        	// getSavedPageOverlayParameters decodes it back.
        	_dom.setElement( root, "name", URLEncoder.encode( name, "UTF-8" ) );
        	
        	// clear all the subprofile settings
        	_dom.removeElement( root, "subprofilesCsv" );
        	_dom.removeElement( root, "subprofile_operator" );
        	
        	WebMartServiceFacade sf = getWebMartServiceFacade();
    		PageOverlayInterface po = sf.createPageOverlay( folder, name, webmart, root, getWebMartInterface( webmart ) );
    		document = new Status( "createpageoverlay" ).toXml();
    		// The id attribute is set only when the facade returned an overlay; otherwise the
    		// plain status document is returned without it.
    		if( po != null )
    		{
    			document.getDocumentElement().setAttribute( "id", po.getMetadataInterface().getEntityKey() );
    		}
    		clearCache();
		} catch( Throwable t ) {
			t.printStackTrace();
			Status s = new Status( "createpageoverlay" );
			Throwable cause = t.getCause();
			// A DAVException cause carries the more specific message, so it is preferred over the
			// wrapper's message.
			if( cause != null && cause instanceof DAVException )
			{
			    s.setMessage( cause.getMessage() );
			} else {
			    s.setMessage( t.getMessage() );
			}
			s.setCode( -1 );
			s.addTag( "folder", folder.replaceAll( "SBIP://", "" ) );
			document = s.toXml();
		}
    	
    	return document;
    }
    
    
    /**
     * Returns the stored metadata document with its name element URL-decoded, so a stored
     * "Top+pages" comes back as "Top pages"; returns null if any step throws.
     */
    public Document getSavedPageOverlayParameters( String id )
    {
        Document poParams = null;
        
        try {
            poParams = getDataInterface().getMetadataDocument( id );
            Element ne = _dom.findElement( poParams.getDocumentElement(), "name" );
            String name = _dom.getStringValue( ne );
            _dom.setStringValue( ne, URLDecoder.decode( name, "UTF-8" ) );
        } catch( Throwable t ) { t.printStackTrace(); poParams = null; }
        
        return poParams;
    }
    
    
    /**
     * Needs a webmart element plus a page key or a URL. A missing key is looked up from the URL
     * and added to the document, and a missing URL is then looked up from the key, so both are
     * present before the parameters object is built.
     */
    private PageOverlayParameters createOverlayParameters( Document parameters )
    throws Exception
    {
    	Element root = parameters.getDocumentElement();
    	String webmartId = _dom.findString( root, "webmart" );
		String pagesk = _dom.findString( root, "page" );
    	String pageUrl = _dom.findString( root, "url" );
    	DataInterface di = getDataInterface();
    	WebMartInterface wmi = WebMartService.getWebMartInterface( webmartId, di );
    	if( pagesk == null || pagesk.length() == 0 )
    	{
    		pagesk = "" + wmi.getPageSk( pageUrl );
    		_dom.addElement( root, "page", pagesk );
    	}
    	
    	// A key of "0" is treated as no page, the same as an empty one.
    	if( pagesk == null || pagesk.length() == 0 || "0".equals( pagesk ) )
    	{
    	    throw new IllegalArgumentException( "Page not found" );
    	}
		
		if( pageUrl == null || pageUrl.length() == 0 )
		{
			// Integer.parseInt throws NumberFormatException for a non-numeric page key, which
			// reaches the caller's catch block.
			pageUrl = wmi.getUrl( Integer.parseInt( pagesk ) );
			_dom.addElement( root, "url", pageUrl );
		}
    	
    	return new PageOverlayParameters( parameters, getDataInterface() );    	
    }
    
    
	/**
	 * Messages from the master document are copied first; the checks below run only when a parser
	 * exists and append to the messages element, creating it only if none was found.
	 */
	private void setPageOverlayMessages( PageOverlay po, HtmlParser parser, 
			Locale locale, Document result )
	{
	    // copy the messages of the master document into the result document
        super.setMessages( po.getMasterDocument(), result );
        
        // Try to find the messages element in the result document, 
        // so we can add any additional messages to it.
        Element msgE = _dom.findElement( result.getDocumentElement(), "messages" );
        
	    if( parser != null )
	    {
	        // indicate when we do not find any links to overlay statistics on
    	    if( po.getNoLinksFound() )
    	    {
    	        String msg = RB.getStringResource( "PageOverlay.NoLinksFound.txt", locale );
    	        
    	        if( msgE == null )
    	        {
    	            msgE = _dom.addElement( result.getDocumentElement(), "messages" );
    	        }
    	        
    	        _dom.addElement( msgE, "message", msg );
    	    }    
	    
	        // Report if the page URL was redirected to a different one
	        if( parser.wasRedirected() )  // redirecting
			{
			    // Both URLs are unmarked and then HTML-escaped; the original URL fills the first
			    // placeholder of the format and the new URL the second.
			    String uStr = StringEscapeUtils.escapeHtml( 
			    		WebAnalyticsHtmlParser.unmarkUrl( parser.getUrl().toString() ) );
			    String oStr = StringEscapeUtils.escapeHtml(
			    		WebAnalyticsHtmlParser.unmarkUrl( parser.getOrigUrl().toString() ) );
			    String msg = MessageFormat.format( 
			    		RB.getStringResource( "HtmlParser.RedirectNote.fmt", locale ), 
			            oStr, uStr );
			    
			    if( msgE == null )  // didn't find an element for storing messages
			    {
			        msgE = _dom.addElement( result.getDocumentElement(), "messages" );
			    }
			    
				_dom.setStringValue( _dom.addElement( msgE, "message" ), msg );
			}
			
			// report if the head element was not found
			try {
    			Document html = parser.getDocument( true );
    			Element head = _dom.findElement( html.getDocumentElement(), "head" );
    			if( head == null )  // missing head element
    			{
    			    String msg = MessageFormat.format( 
    			            RB.getStringResource( "PageOverlay.MissingElement.fmt", locale ), 
    			            "head" );
    			    
    			    if( msgE == null )  // didn't find an element for putting the messages
    			    {
    			        msgE = _dom.addElement( result.getDocumentElement(), "messages" );
    			    }
    			    
    			    _dom.setStringValue( _dom.addElement( msgE, "message" ), msg );
    			}
			} catch( Throwable t ) { t.printStackTrace(); }
	    }
	}
	
	
	/**
	 * Adds an indicators element only when the overlay reports at least one metric; each entry is
	 * cast to an Element, its column attribute becoming the indicator name and its label child the
	 * label.
	 */
	private void setPageOverlayIndicators( PageOverlay po, Document d )
	throws Exception
	{
		List indicators = po.getGlobalPctMetrics();
        Iterator indicatorit = indicators.iterator();
        
        if( indicatorit.hasNext() )
        { // some indicators were found in the metadata, add an indicator element for each
            Element ie = _dom.addElement( d.getDocumentElement(), "indicators" );
            while( indicatorit.hasNext() )
            {
                Element indicator = (Element) indicatorit.next();
                Element element = _dom.addElement( ie, "indicator" );
                element.setAttribute( "name", indicator.getAttribute( "column" ) );
                element.setAttribute( "label", _dom.getString( indicator, "label" ) );
            }
        }
	}

}
