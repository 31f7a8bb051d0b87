package com.ralnoro.services.user;

import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.PersonInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Stand-in for the vendor platform: a signed-in user.
 */
public interface UserContextInterface {
    public String getName() throws RemoteException;

    public String getKey() throws RemoteException;

    public PersonInterface getPerson() throws RemoteException;

    public SessionContextInterface getSessionContext() throws RemoteException;

    public List<ServerInterface> getServers() throws RemoteException;

    public List<UserIdentityInterface> getIdentities() throws RemoteException;
}
