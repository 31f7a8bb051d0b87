package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Stand-in for the vendor platform: a metadata object. Changes are kept until update() writes them.
 */
public interface MetadataInterface {
    /** @return true once the object is deleted from its repository */
    public boolean isDeleted();

    /** @return true once this local copy of the object is disposed of */
    public boolean isDestroyed();

    public String getName() throws RemoteException;

    public void setName(String name) throws RemoteException;

    public void setDescription(String description) throws RemoteException;

    public void update() throws ServiceException, RemoteException;

    public void refresh() throws ServiceException, RemoteException;

    public void delete() throws ServiceException, RemoteException;

    public MetadataInterface copyTo(FolderInterface folder, String name) throws ServiceException, RemoteException;

    public TypeDescriptorInterface getTypeDescriptor() throws RemoteException;

    /** @return the repository type, for example Group or Tree */
    public String getType() throws RemoteException;

    /** @return the repository id, "reposId.objectId" */
    public String getReposId() throws RemoteException;

    /** @return the repository id and the repository type, "reposId.objectId/Type" */
    public String getReposKey() throws RemoteException;

    public String getEntityKey() throws RemoteException;

    public String getEntityURL() throws RemoteException;

    public String getIdentifier() throws RemoteException;

    public RepositoryInterface getRepository() throws RemoteException;

    public String getRepositoryName() throws RemoteException;

    /** @return the repository object itself */
    public Object getRepositoryEntity() throws RemoteException;

    public FolderInterface getParent() throws RemoteException;

    /** @return true when the signed-in user holds the permission, for example "Write" */
    public boolean isAuthorized(String permission) throws RemoteException;

    /** @return the ExtensionInterfaces */
    public List getExtensions() throws RemoteException;
}
