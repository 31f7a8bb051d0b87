package com.ralnoro.services.information.metadata;

import com.ralnoro.services.information.RepositoryObject;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a data library of the metadata repository stand-in; its
 * fields Engine, Libref and Path say how it is assigned.
 */
public class SASLibrary extends Metadata implements SASLibraryInterface {

    public SASLibrary(RepositoryObject object) {
        super(object);
    }

    public String getEngine() throws RemoteException {
        return object().getFields().get("Engine");
    }

    public String getLibref() throws RemoteException {
        return object().getFields().get("Libref");
    }

    public String generateLibref() throws RemoteException {
        return "LIBNAME " + getLibref() + " " + getEngine() + " '" + object().getFields().get("Path") + "'";
    }
}
