package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a name and value extension of a metadata object.
 */
public interface ExtensionInterface {
    public String getName() throws RemoteException;

    public String getValue() throws RemoteException;
}
