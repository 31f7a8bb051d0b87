package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a table registered in metadata.
 */
public interface DataTableInterface {
    public Object getPathUrl() throws RemoteException;
}
