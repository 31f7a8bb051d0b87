package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a data library registered in metadata.
 */
public interface SASLibraryInterface extends MetadataInterface {
    public String getEngine() throws RemoteException;

    public String getLibref() throws RemoteException;

    /** @return the statement that assigns the library: LIBNAME libref engine 'path' */
    public String generateLibref() throws RemoteException;
}
