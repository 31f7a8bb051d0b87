package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a column of a table registered in metadata.
 */
public interface ColumnInterface {
    public String getName() throws RemoteException;

    public String getDescription() throws RemoteException;

    public ColumnAttributes getColumnAttributes() throws RemoteException;

    public DataTableInterface getTable() throws RemoteException;
}
