package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: an identity: a person or a group.
 */
public interface IdentityInterface extends MetadataInterface {
    public String getDisplayName() throws RemoteException;
}
