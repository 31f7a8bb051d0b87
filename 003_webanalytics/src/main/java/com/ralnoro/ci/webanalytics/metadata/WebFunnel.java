package com.ralnoro.ci.webanalytics.metadata;

import com.ralnoro.ci.webanalytics.data.Data;
import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.metadata.remote.impl.TransformationImpl;
import com.ralnoro.metadata.remote.impl.TransformationImpl_Stub;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;

import java.rmi.RemoteException;

/**
 * WebFunnel Class
 * 
 *
 */
public class WebFunnel extends WebAnalytics {

    /**
     * Default constructor
     * 
     */
    public WebFunnel() throws RemoteException {
        super(WebFunnel.class);
    }
    
    /**
     * Generic constructor
     * 
     * @param o
     */
    public WebFunnel(Transformation o) throws RemoteException {
        super(o, WebFunnel.class);
    }
 
    /**
     * Generic constructor
     * 
     * @param o
     */
    public WebFunnel(TransformationImpl o) throws RemoteException {
        super(o, WebFunnel.class);
    }

    /**
     * Generic constructor
     * 
     * @param o
     */
    public WebFunnel(TransformationImpl_Stub o) throws RemoteException {
        super(o, WebFunnel.class);
    }

    /**
     * Master creation constructor
     * 
     * @param ri
     * @param name
     * @param parent
     */
	public WebFunnel(RepositoryInterface ri, String name, FolderInterface parent) throws RemoteException {
		super(ri, name, parent, WebFunnel.class);
	}

	/**
     * Set object name
     * 
     * @param value
     */
	public void setName(String value) throws RemoteException {
		try {
			// The label in table cnfg_wafunnel is updated first, encoded as it is stored; a failure
			// there does not stop the metadata rename below.
			this.setString("cnfg_wafunnel","label",Data.encode(value,true));
		}
		catch (Exception e) {
		}
		// The metadata rename also commits the change to the repository.
		super.setName(value);
	}
}
