/*
 * Finds a stored process by name in the metadata server's foundation repository, runs it, and
 * offers each binary file of the execution's results to processBinaryFile. The usual order is
 * fetchStoredProcessMI, then execute, then processResults on the execution it returns. The
 * processBinaryFile shown here takes no file.
 */
package com.ralnoro.ci.services.common.storedprocess;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.publish.BinaryFileEntryInterface;
import com.ralnoro.services.storedprocess.Execution2Interface;
import com.ralnoro.services.storedprocess.ExecutionException;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Runs a stored process registered in a metadata server, and hands each binary file of its
 * results to processBinaryFile.
 */
public class CIStoredProcessBase {
    /**
     * fetchStoredProcessMI casts this to MetadataServerInterface, so a server of another kind
     * fails there with a ClassCastException.
     */
    private final ServerInterface server;

    public CIStoredProcessBase(ServerInterface server) {
        this.server = server;
    }

    /**
     * @return the stored process of that name
     * @throws ServiceException when the metadata server has none
     */
    protected StoredProcessInterface fetchStoredProcessMI(String name) throws ServiceException, RemoteException {
        Filter filter = new Filter();
        // The search matches objects of type ClassifierMap with exactly this name.
        filter.setType("ClassifierMap");
        filter.setName(name);
        List<?> found = ((MetadataServerInterface) server).getFoundationRepository().search(filter);
        if (found.isEmpty()) {
            throw new ServiceException(null, "The stored process " + name + " is not registered");
        }
        // When several objects share the name, the first in search order is used.
        return (StoredProcessInterface) found.get(0);
    }

    protected Execution2Interface execute(StoredProcess2Interface process, boolean wait, Object options, Object listener)
            throws ServiceException, RemoteException, ExecutionException {
        return process.execute(wait);
    }

    protected void processResults(Execution2Interface execution) throws RemoteException {
        // Files are offered in the order getBinaryFiles returns them, and every one is offered
        // whatever processBinaryFile answers.
        for (BinaryFileEntryInterface file : execution.getBinaryFiles()) {
            processBinaryFile(file);
        }
    }

    /** @return true when the file was used; none is here */
    public boolean processBinaryFile(BinaryFileEntryInterface file) {
        return false;
    }

    protected boolean equalsBinaryFileName(BinaryFileEntryInterface file, String name) {
        try {
            // The name must not be null, or equals throws. A file whose name is null gives false.
            return name.equals(file.getName());
        } catch (RemoteException e) {
            // A remote failure while reading the name counts as no match rather than an error.
            return false;
        }
    }
}
