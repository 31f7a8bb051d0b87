package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a note found by a search.
 */
public interface TextStoreInterface extends MetadataInterface {
    public String getText() throws RemoteException;
}
