package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a note: a named text of a repository object.
 */
public interface TextStore extends Root {
    public void setName(String name) throws RemoteException;

    public String getStoredText() throws RemoteException;

    public void setStoredText(String text) throws RemoteException;

    public void setTextRole(String role) throws RemoteException;

    public void setTextType(String type) throws RemoteException;

    public void setDesc(String desc) throws RemoteException;
}
