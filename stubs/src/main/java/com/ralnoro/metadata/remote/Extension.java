package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a name and value extension of a repository object.
 */
public interface Extension extends Root {
    public String getValue() throws RemoteException;

    public void setValue(String value) throws RemoteException;
}
