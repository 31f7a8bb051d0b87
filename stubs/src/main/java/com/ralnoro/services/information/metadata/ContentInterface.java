package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: an item of content, with its bytes.
 */
public interface ContentInterface {
    public byte[] getContentAsBytes() throws RemoteException;

    public void setContentFromBytes(byte[] content) throws RemoteException;

    public void setContentType(String type) throws RemoteException;

    public void refresh() throws ServiceException, RemoteException;

    public void update() throws ServiceException, RemoteException;

    public void delete() throws ServiceException, RemoteException;
}
