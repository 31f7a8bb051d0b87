package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: an item of content, with its bytes.
 */
public interface ContentInterface extends MetadataInterface {
    public byte[] getContentAsBytes() throws RemoteException;

    public void setContentFromBytes(byte[] content) throws RemoteException;

    public void setContentType(String type) throws RemoteException;

}
