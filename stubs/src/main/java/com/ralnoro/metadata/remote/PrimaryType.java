package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Stand-in for the vendor platform: a repository object with a public type.
 */
public interface PrimaryType extends Root {
    public String getPublicType() throws RemoteException;

    public void setPublicType(String publicType) throws RemoteException;

    public void setUsageVersion(double usageVersion) throws RemoteException;

    public List getCustomAssociations() throws RemoteException;
}
