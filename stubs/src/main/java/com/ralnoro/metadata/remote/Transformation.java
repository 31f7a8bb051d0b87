package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a Transformation object of the metadata repository.
 */
public interface Transformation extends PrimaryType {
    public void setName(String name) throws RemoteException;
}
