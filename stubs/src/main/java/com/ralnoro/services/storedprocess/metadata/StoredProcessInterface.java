package com.ralnoro.services.storedprocess.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a stored process registered in metadata.
 */
public interface StoredProcessInterface {
    /** @return a StoredProcess2Interface to run it */
    public Object newServiceObject(StoredProcessOptions options) throws ServiceException, RemoteException;
}
