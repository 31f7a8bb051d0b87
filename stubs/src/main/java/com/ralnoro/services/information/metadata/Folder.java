package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryObject;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor platform: a folder (Tree) of the metadata repository stand-in.
 */
public class Folder extends Metadata implements FolderInterface {

    public Folder(RepositoryObject object) {
        super(object);
    }

    public String getPath() throws RemoteException {
        String path = repository().path(object()) + "/" + getName();
        return path.substring(1);
    }

    public PathUrl getPathUrl() throws RemoteException {
        return new PathUrl("SBIP://" + repository().getServerName() + repository().path(object()) + "/" + getName() + "(Folder)");
    }

    public String getFolderType() {
        return "Folder";
    }

    public MetadataInterface getItem(String name) throws RemoteException {
        return getItemByType(name, null);
    }

    public MetadataInterface getItemByType(String name, String type) throws RemoteException {
        for (RepositoryObject o : repository().children(object().getId())) {
            if (o.getName().equals(name) && (type == null || type.equals(o.getPublicType()))) {
                try {
                    return repository().wrap(o);
                } catch (ServiceException e) {
                    throw new RemoteException(e.getMessage(), e);
                }
            }
        }
        return null;
    }

    public List getItems() throws RemoteException {
        List<Object> items = new ArrayList<Object>();
        for (RepositoryObject o : repository().children(object().getId())) {
            try {
                items.add(repository().wrap(o));
            } catch (ServiceException e) {
                throw new RemoteException(e.getMessage(), e);
            }
        }
        return items;
    }

    public int getTotalNumberOfItems() throws RemoteException {
        return repository().children(object().getId()).size();
    }

    public boolean isEmpty() throws RemoteException {
        return getTotalNumberOfItems() == 0;
    }

    public FolderInterface getSubfolder(String name) throws RemoteException {
        Object item = getItem(name);
        return item instanceof FolderInterface ? (FolderInterface) item : null;
    }

    public FolderInterface makeSubfolder(String name) throws ServiceException, RemoteException {
        RepositoryObject folder = (RepositoryObject) repository().createMetadata(name, "Tree");
        folder.setPublicType("Folder");
        folder.setFolder(object().getId());
        repository().save();
        return (FolderInterface) repository().wrap(folder);
    }

    public void addItem(MetadataInterface item) throws ServiceException, RemoteException {
        repository().get(item.getReposId()).setFolder(object().getId());
        repository().save();
    }

    public Object addNewItem(String name, String type) throws ServiceException, RemoteException {
        RepositoryObject item = (RepositoryObject) repository().createMetadata(name, type);
        item.setFolder(object().getId());
        return repository().wrap(item);
    }

    public void deleteItem(Object item) throws ServiceException, RemoteException {
        ((MetadataInterface) item).delete();
    }

    /**
     * Always null in this stub, so no folder ever reads as locked, whereas the platform reports
     * who holds a lock on the folder.
     */
    public String getLockedBy() {
        return null;
    }

    public boolean isObjectAlive() throws RemoteException {
        return repository().get(object().getId()) != null;
    }
}
