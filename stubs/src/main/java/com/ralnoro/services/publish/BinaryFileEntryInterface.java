package com.ralnoro.services.publish;

import com.ralnoro.services.TransportException;

import java.io.InputStream;
import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a binary file a stored process delivered.
 */
public interface BinaryFileEntryInterface {
    public String getName() throws RemoteException;

    public InputStream getInputStream() throws RemoteException, TransportException;
}
