package com.ralnoro.services.information;

import com.ralnoro.services.information.browse.BrowseMetadataInterface;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a metadata repository.
 */
public interface RepositoryInterface {
    public BrowseMetadataInterface browseFetch(String entityKey, Object options) throws RemoteException;
}
