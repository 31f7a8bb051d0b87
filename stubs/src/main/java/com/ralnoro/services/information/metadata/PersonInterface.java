package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a person registered in metadata.
 */
public interface PersonInterface extends IdentityInterface {
    public String getName() throws RemoteException;

    public String getDisplayName() throws RemoteException;
}
