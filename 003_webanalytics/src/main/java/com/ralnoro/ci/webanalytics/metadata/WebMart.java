package com.ralnoro.ci.webanalytics.metadata;

import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.metadata.remote.impl.TransformationImpl;
import com.ralnoro.metadata.remote.impl.TransformationImpl_Stub;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;

import java.rmi.RemoteException;

/**
 * WebMartClass
 * 
 */
public class WebMart extends WebAnalytics {

    /**
     * Default constructor
     * 
     */
    public WebMart() throws RemoteException {
        super(WebMart.class);
    }
    
    /**
     * Generic constructor
     * 
     * @param o
     */
    public WebMart(Transformation o) throws RemoteException {
        super(o, WebMart.class);
    }
 
    /**
     * Generic constructor
     * 
     * @param o
     */
    public WebMart(TransformationImpl o) throws RemoteException {
        super(o, WebMart.class);
    }

    /**
     * Generic constructor
     * 
     * @param o
     */
    public WebMart(TransformationImpl_Stub o) throws RemoteException {
        super(o, WebMart.class);
    }

    /**
     * Master creation constructor
     * 
     * @param ri
     * @param name
     * @param parent
     */
	public WebMart(RepositoryInterface ri, String name, FolderInterface parent) throws RemoteException {
		// The object type is recorded as "WebMart", which getServiceObject maps to WebMartService
		// when matched case-insensitively.
		super(ri, name, parent, WebMart.class);
	}

	/**
	 * Delete this web mart.
	 */
	public void delete() throws ServiceException, RemoteException {
		// Deletion first cleans up the associated data through the service object, then deletes
		// the metadata.
		super.delete();
	}
	
}
