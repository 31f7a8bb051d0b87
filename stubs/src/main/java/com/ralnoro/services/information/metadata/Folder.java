package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryObject;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a folder (Tree) of the metadata repository stand-in.
 */
public class Folder extends Metadata implements FolderInterface {

    public Folder(RepositoryObject object) {
        super(object);
    }

    public Object getPathUrl() throws RemoteException {
        return "SBIP://" + repository().getServerName() + repository().path(object()) + "/" + getName() + "(Folder)";
    }

    public void addItem(MetadataInterface item) throws ServiceException, RemoteException {
        repository().get(item.getReposId()).setFolder(object().getId());
        repository().save();
    }
}
