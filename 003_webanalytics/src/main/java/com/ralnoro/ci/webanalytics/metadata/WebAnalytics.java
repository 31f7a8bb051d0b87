package com.ralnoro.ci.webanalytics.metadata;

import com.ralnoro.ci.webanalytics.data.Data;
import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.ci.webanalytics.services.WebFunnelService;
import com.ralnoro.ci.webanalytics.services.WebMartService;
import com.ralnoro.ci.webanalytics.services.WebPathService;
import com.ralnoro.ci.webanalytics.services.WebPerformanceInsightService;
import com.ralnoro.ci.webanalytics.services.WebPerformanceMonitorService;
import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.metadata.remote.impl.TransformationImpl;
import com.ralnoro.metadata.remote.impl.TransformationImpl_Stub;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.Metadata;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.SubstitutionProperties;
import com.ralnoro.util.UsageVersion;

import java.rmi.RemoteException;
import java.text.MessageFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * WebAnalytics Class
 * 
 */
public class WebAnalytics extends Metadata implements SubstitutionProperties {
	// Compatability definitions
	public static final UsageVersion OLDEST_VERSION = new UsageVersion(0,0);	
    public static final UsageVersion CURRENT_VERSION = new UsageVersion(1, 0);

    private String _type;

    /**
     * Default constructor
     * 
     */
    public WebAnalytics(Class c) throws RemoteException {
        super(c);
        // No compatibility range is set here, unlike the constructors that wrap an existing
        // Transformation.
        setType(c);
    }

    /**
     * Generic constructor
     * 
     * @param o
     * @param c
     */
    public WebAnalytics(Transformation o, Class c) throws RemoteException {
        super(o, c);
        setType(c);
        setCompatibility(OLDEST_VERSION, CURRENT_VERSION);

    }

    /**
     * Generic constructor
     * 
     * @param o
     * @param c
     */
    public WebAnalytics(TransformationImpl o, Class c) throws RemoteException {
        super(o, c);
        setType(c);
        setCompatibility(OLDEST_VERSION, CURRENT_VERSION);

    }

    /**
     * Generic constructor
     * 
     * @param o
     * @param c
     */
    public WebAnalytics(TransformationImpl_Stub o, Class c) throws RemoteException {
        super(o, c);
        setType(c);
        setCompatibility(OLDEST_VERSION, CURRENT_VERSION);
    }

    /**
     * Master creation constructor
     * 
     * @param ri
     * @param name
     * @param parent
     * @param c
     */
    public WebAnalytics(RepositoryInterface ri, String name, FolderInterface parent,
            Class c) throws RemoteException {
        // The type is set first so that getType() still works when creation is skipped because ri
        // or name is null.
        setType(c);
        if (ri == null || name == null) {
            return;
        }

        OMIRepositoryInterface ori = (OMIRepositoryInterface) ri;
        Transformation transformation = null;
        try {
        	// A ServiceException here leaves the object unbacked, with only the type set.
        	transformation = (Transformation) ori.createMetadata(name, "Transformation");
            transformation.setPublicType(_type);
            // New objects are stamped with CURRENT_VERSION, and both compatibility flags are set
            // directly.
            transformation.setUsageVersion(CURRENT_VERSION.encode());
            _isCompatible = true;
            _isReadCompatible = true;
            _repositoryObject = transformation;
            _repositoryFlag = 2;
            this.setRepository(ri);
            if (parent != null) {
                try {
                    // This must run after setRepository so that the folder receives a fully bound
                    // object.
                    parent.addItem(this);
                } catch (ServiceException e) {
                    e.printStackTrace();
                }
            }
        } catch (ServiceException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Set object name
     * 
     * @param value
     */
    public void setName(String value) throws RemoteException {
        super.setName(value);
        try {
            // The name change is committed right away; a failed update is ignored.
            super.update();
        } catch (ServiceException e) {
        }
    }

    /**
     * Copy WebAnalytics metadata instance to another location within metadata.
     * @param fi Folder instance to copy to.
     * @param name Label of copied instance.
     * @return A new instance of Metadata object, or null if the copy failed.
     * @throws com.ralnoro.services.ServiceException
     */
    public MetadataInterface copyTo(FolderInterface fi, String name) throws ServiceException, RemoteException {
    	if (name == null)
    		name = this.getName();
        // Have we got a copy of this name
        MetadataInterface mi = null;

        try {
        	DataInterface di = getDataInterface();
			// The name is made unique inside the target folder, for example "Sales" may become
			// "Sales[1]".
			name = di.getUniqueName(fi.getEntityKey(), name, "[", "]");
		} catch (Exception e) {
			if (e.getCause() != null) {
				throw new ServiceException(e, e.getCause().getMessage());				
			}
			throw new ServiceException(e, e.getMessage());
		}
        // The metadata copy must exist before the service objects are built, because toWAI wraps
        // it.
        mi = super.copyTo(fi, name);
        WebAnalyticsInterface fromWAI = null;
        WebAnalyticsInterface toWAI = null;
        try {
    		fromWAI = this.getServiceObject(this);
    		toWAI = this.getServiceObject(mi);
		} catch (Exception e) {
			// the copy is no use without its service objects
			mi.delete();
			if (e.getCause() != null) {
				throw new ServiceException(e, e.getCause().getMessage());				
			}
			throw new ServiceException(e, e.getMessage());
		}
		  
		// Lets update the metadata
		//  Fire this to the server even if it is simple copy of the metadata
		mi.update();
		
        // Copy the XML data
		boolean updated = false;
        try {
        	Document doc = fromWAI.toXml();
        	if (doc.getDocumentElement() != null) {
	        	Dom dom = new Dom();
	        	// The label in the copied XML is replaced so the copy's data carries its new
	        	// unique name.
	        	Element label = dom.getElement(doc.getDocumentElement(), "label");
	        	if (label != null) {
	        		dom.setStringValue(label, name);
	        	}
        	}
        	Element e = doc.getDocumentElement();
			Status s = toWAI.fromXml(e);
			// Only status code 0 counts as success; any other code removes the copy.
			if (s.getCode() == 0) {
				updated = true;
			}
        }
        catch (Exception e) {
			if (e.getCause() != null) {
				throw new ServiceException(e, e.getCause().getMessage());				
			}
			throw new ServiceException(e, e.getMessage());
        }
        finally {
    		// A thrown exception also reaches the else branch, and its return null suppresses that
    		// exception, so callers see null instead of a ServiceException.
    		if (updated) {
    			mi.update();
    		}
    		else {
    			// A failed copy is removed again and reported as null
    			mi.delete();
    			mi.update();
    			return null;
    		}
        }
        return mi;
    }
    public void delete() throws ServiceException, RemoteException {
        // Cleanup errors are ignored so that the metadata is always deleted.
        try {
        	WebAnalyticsInterface wai = this.getServiceObject(this);
            // Clean up associated data before deleting the metadata
        	wai.cleanup();
        }
        catch (Exception e) {
        }
        finally {
	        super.delete();
	        update();
        }
    }
    
    /**
     * Get type of object
     * 
     * @return String
     */
    public String getType() throws RemoteException {
        return _type;
    }

    /**
     * Set object type
     * 
     * @param c
     */
    private void setType(Class c) {
        String name = c.getName();
        // Only the simple class name is kept, for example "com.x.WebFunnel" becomes "WebFunnel".
        int index = name.lastIndexOf(".");
        if (index != -1)
            name = name.substring(index + 1);
        _type = name;
    }

    /**
     * Get the data utility object
     * 
     */
    DataInterface getDataInterface() throws Exception {
		final DataInterface d = new Data(this);
		return d;
    }

    /**
     * Broker method for setting fields with references to other objects in metadata.
     * 
     */
    void setString(String table, String field, String value) throws Exception {
    	final WebAnalyticsInterface wai = this.getServiceObject(this);
    	wai.setString(table, field, value);
    }

    /**
     * @param MetadataInterface mi
     */
    static WebAnalyticsInterface getServiceObject(MetadataInterface mi) throws Exception {
    	WebAnalyticsInterface wai = null;   
    	
        TypeDescriptorInterface tdi = mi.getTypeDescriptor();
        // The type name is lower-cased before matching, so the match ignores case.
        String type = "";
        if (tdi != null) {
            type = tdi.getTypeName().toLowerCase();
            if (type.equals("webmart")) {
            	wai = new WebMartService(mi);
            }
            else if (type.equals("webperformancemonitor")) {
            	wai = new WebPerformanceMonitorService(mi);
            }
            else if (type.equals("webperformanceinsight")) {
            	wai = new WebPerformanceInsightService(mi);
            }
            else if (type.equals("webfunnel")) {
            	wai = new WebFunnelService(mi);
            }
            else if (type.equals("webpath")) {
            	wai = new WebPathService(mi);
            }
        }
        if (wai == null) {
            // An unknown or missing type descriptor is reported with the localized message; with
            // no descriptor, the type shown is empty.
            throw new Exception(MessageFormat.format(RB.getStringResource("WebAnalytics.InvalidType.fmt"),type));
        }
        return wai;
    }

	public PropertyList getSubstitutionProperties() {
		PropertyList pl = new PropertyList();
		// Declares a single substitution property, "WebMart", with an empty default value.
		pl.addProperty("WebMart","");
		return pl;
	}

	public void setSubstitutionProperties(PropertyMap propertyMap) {
		try {
			DataInterface di = this.getDataInterface();
			String name = propertyMap.getProperty("WebMart");
			// Lets see if we can find it in the metadata
			MetadataInterface mi = WebMartService.getWebMartMetadataByName(di,name);
			di.setField(this, "TransformRole", mi.getReposId());
		}
		catch (Exception e) {
			e.printStackTrace();
			
		}
	}    
}
