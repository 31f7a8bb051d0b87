package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.SoftwareComponentInterface;
import com.ralnoro.services.security.ApplicationAuthorization;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Stand-in for the vendor platform: a metadata server, with its foundation repository.
 */
public interface MetadataServerInterface extends ServerInterface {
    public OMIRepositoryInterface getFoundationRepository();

    /** @return what the filter finds in every repository of the server */
    public List search(Filter filter) throws ServiceException, RemoteException;

    /** @return how many objects the filter finds, whatever the user may see; the second argument names no repository */
    public int getCountNoSecurity(Filter filter, String repository) throws ServiceException, RemoteException;

    /** @return the actions of the application the user may take */
    public List<ApplicationAuthorization> getApplicationActionsAuthorizations(SoftwareComponentInterface component)
            throws ServiceException, RemoteException;
}
