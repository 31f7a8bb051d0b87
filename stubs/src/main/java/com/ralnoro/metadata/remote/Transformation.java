package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a Transformation object of the metadata repository.
 */
public interface Transformation {
    public String getId() throws RemoteException;

    public String getName() throws RemoteException;

    public void setName(String name) throws RemoteException;

    public String getPublicType() throws RemoteException;

    public void setPublicType(String publicType) throws RemoteException;

    public void setUsageVersion(double usageVersion) throws RemoteException;
}
