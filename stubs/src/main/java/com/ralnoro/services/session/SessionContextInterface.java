package com.ralnoro.services.session;

import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a user's session, with its attributes.
 */
public interface SessionContextInterface {
    public String getEntityKey() throws RemoteException;

    public Object getAttribute(String name) throws RemoteException;

    public void setAttribute(String name, Object value) throws RemoteException;

    public void removeAttribute(String name) throws RemoteException;

    public UserContextInterface getUserContext() throws RemoteException;

    /** @return true once the session is being ended */
    public boolean isDestroyPending() throws RemoteException;
}
