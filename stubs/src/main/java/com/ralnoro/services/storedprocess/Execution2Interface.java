package com.ralnoro.services.storedprocess;

import com.ralnoro.services.publish.BinaryFileEntryInterface;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Stand-in for the vendor platform: a finished stored process run: its log, its failures and its files.
 */
public interface Execution2Interface {
    public SASLog getSASLog() throws RemoteException;

    public Throwable[] getExceptions() throws RemoteException;

    public List<BinaryFileEntryInterface> getBinaryFiles() throws RemoteException;
}
