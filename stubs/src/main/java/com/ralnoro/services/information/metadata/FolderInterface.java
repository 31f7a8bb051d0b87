package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Stand-in for the vendor platform: a folder: of the metadata tree, or of the content server.
 */
public interface FolderInterface extends MetadataInterface {
    /** @return the path, "a/b/c" */
    public String getPath() throws RemoteException;

    /** @return the path URL, whose text is "SBIP://server/path(Folder)" */
    public PathUrl getPathUrl() throws RemoteException;

    public String getFolderType() throws RemoteException;

    /** @return the item of that name in the folder, or null */
    public MetadataInterface getItem(String name) throws RemoteException;

    /** @return the item of that name and public type in the folder, or null */
    public MetadataInterface getItemByType(String name, String type) throws RemoteException;

    public List getItems() throws RemoteException;

    public int getTotalNumberOfItems() throws RemoteException;

    public boolean isEmpty() throws RemoteException;

    public FolderInterface getSubfolder(String name) throws RemoteException;

    public FolderInterface makeSubfolder(String name) throws ServiceException, RemoteException;

    public void addItem(MetadataInterface item) throws ServiceException, RemoteException;

    /** @return a new item of the type, "item" for content */
    public Object addNewItem(String name, String type) throws ServiceException, RemoteException;

    public void deleteItem(Object item) throws ServiceException, RemoteException;

    public String getLockedBy() throws RemoteException;

    public boolean isObjectAlive() throws RemoteException;
}
