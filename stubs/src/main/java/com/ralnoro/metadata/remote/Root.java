package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Stand-in for the vendor platform: a repository object. Its association lists are live: adding or
 * removing an object changes the association, and the owner's update() writes it.
 */
public interface Root {
    public String getId() throws RemoteException;

    public String getCMetadataType() throws RemoteException;

    public String getName() throws RemoteException;

    public List getNotes() throws RemoteException;

    public List getProperties() throws RemoteException;

    public List getExtensions() throws RemoteException;

    public List getResponsibleParties() throws RemoteException;

    public void delete() throws RemoteException;
}
