package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a folder of the metadata tree.
 */
public interface FolderInterface {
    /** @return the key of the folder's tree object, "reposId.objectId/Tree" */
    public String getReposKey() throws RemoteException;

    public String getEntityKey() throws RemoteException;

    /** @return the path URL, whose text is "SBIP://server/path(Folder)" */
    public Object getPathUrl() throws RemoteException;

    public void addItem(MetadataInterface item) throws ServiceException, RemoteException;
}
