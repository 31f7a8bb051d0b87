package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Stand-in for the vendor platform: a metadata repository that searches and creates repository objects.
 */
public interface OMIRepositoryInterface extends RepositoryInterface {
    public Object createMetadata(String name, String type) throws ServiceException, RemoteException;

    public MetadataInterface newMetadata(Object parent, String name, String type) throws ServiceException, RemoteException;

    public ServerInterface getServer() throws RemoteException;

    /** @return the objects the filter finds */
    public List search(Filter filter) throws ServiceException, RemoteException;
}
