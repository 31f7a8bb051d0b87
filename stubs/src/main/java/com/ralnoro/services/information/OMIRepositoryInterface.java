package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a metadata repository that creates repository objects.
 */
public interface OMIRepositoryInterface extends RepositoryInterface {
    public Object createMetadata(String name, String type) throws ServiceException, RemoteException;
}
