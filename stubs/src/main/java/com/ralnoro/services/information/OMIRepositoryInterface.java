package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Stand-in for the vendor platform: a metadata repository that creates repository objects.
 */
public interface OMIRepositoryInterface extends RepositoryInterface {
    public Object createMetadata(String name, String type) throws ServiceException, RemoteException;

    /** @return the objects of the filter's type and name */
    public List search(Filter filter) throws ServiceException, RemoteException;
}
