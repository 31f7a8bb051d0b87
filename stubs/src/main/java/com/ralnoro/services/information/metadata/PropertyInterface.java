package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a named property of a metadata object.
 */
public interface PropertyInterface {
    public String getValue() throws RemoteException;

    public void setValue(String value) throws RemoteException;

    public void update() throws ServiceException, RemoteException;
}
