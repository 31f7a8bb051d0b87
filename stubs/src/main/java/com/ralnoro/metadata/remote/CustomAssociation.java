package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Stand-in for the vendor platform: a named association of a repository object to others.
 */
public interface CustomAssociation extends Root {
    public List getAssociatedObjects() throws RemoteException;
}
