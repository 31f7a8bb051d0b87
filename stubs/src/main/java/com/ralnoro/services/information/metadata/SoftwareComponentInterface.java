package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a software component registered in metadata.
 */
public interface SoftwareComponentInterface extends MetadataInterface {
    public String getProductIdentifier() throws RemoteException;
}
