/*
 * Overlay parameters loaded from saved metadata named by an id, with the date string and
 * subprofile settings taken from the request or from the caller. Both constructors go through set.
 * It prepares the stored metadata document and hands it to the base class, then overrides the
 * dates and rebuilds the key.
 */
package com.ralnoro.ci.webanalytics.overlay;

import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.DataRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SavedPageOverlayParameters extends PageOverlayParameters {
	/**
	 * Metadata id, which also forms part of the key and of the URL parameters.
	 */
	public String id;
	
	public SavedPageOverlayParameters(DataRequest request) {
		super(request.getDataInterface());
		String id = request.getparm("id");
		String datestring = request.getparm("datestring");
		String subprofilesCsv = request.getparm("subprofilesCsv");
		String subprofileOperator = request.getparm("subprofileOperator");
		set(id, datestring, subprofilesCsv, subprofileOperator, request.getDataInterface());
	}
	
	public SavedPageOverlayParameters(String id, String datestring, String subprofilesCsv, String subprofileOperator, DataInterface di) {
		super(di);
		set(id, datestring, subprofilesCsv, subprofileOperator, di);
	}
	/**
	 * Loads the saved overlay metadata for the given id and applies it
	 * together with the subprofile settings.
	 */
	private void set(String id,String datestring,String subprofilesCsv,String subprofileOperator, DataInterface di) {
		// The stored name is URL-decoded and the subprofile values are added as elements, so they
		// are part of the document passed to set(Document).
		try{
		Document pDoc = di.getMetadataDocument(id);
			Element ne = _dom.findElement(pDoc.getDocumentElement(), "name");
			String name = _dom.getStringValue(ne);
			_dom.setStringValue(ne, URLDecoder.decode(name, "UTF-8"));
			_dom.addElement(pDoc.getDocumentElement(), "subprofilesCsv", subprofilesCsv);
			_dom.addElement(pDoc.getDocumentElement(), "subprofile_operator", subprofileOperator);
			this.set(pDoc);
			// id is assigned before setKey so that the key ends with it.
			this.id = id;
			// A datestring from the request overrides the one in the saved metadata; the dates are
			// then checked.
			if (datestring != null && datestring.length() > 0) { // use date parameter
				this.datestring = datestring;
			}
			checkDates(_locale);
			this.setKey();
		}
		catch (Throwable t){
			// Any failure is rethrown as an IllegalArgumentException with a localized message and
			// the original cause.
			String msg = MessageFormat.format(RB.getStringResource("PageOverlay.Parameter.ex.fmt", _locale), t.getMessage());
			throw new IllegalArgumentException(msg, t);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.ci.webanalytics.overlay.PageOverlayParameters#getUrlParameters(java.util.Map)
	 */
	public String getUrlParameters(Map extraParams) {
		String eid = id;
		// The id is URL-encoded; entries in extraParams are added afterwards and take precedence
		// over it.
		try { eid = URLEncoder.encode(id, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace();	}
		HashMap map = new HashMap();
		map.put("id", eid);
		if (extraParams != null){
			map.putAll(extraParams);
		}
		return super.getUrlParameters(map);
	}	
	
	protected void setKey(){
		super.setKey();
		// Appending the id keeps the keys of saved overlays with different ids apart.
		_key += _delimiter + this.id;
	}	
}
