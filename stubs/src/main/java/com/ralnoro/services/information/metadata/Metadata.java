package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Repository;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.RepositoryObject;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;
import com.ralnoro.util.UsageVersion;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor platform: the typed wrapper of a repository object, the base of metadata
 * type plug-ins. Changes are written by update(); delete() and copyTo() take effect at once. A
 * note (TextStore) found by a search reads as its text.
 */
public class Metadata implements MetadataInterface, TextStoreInterface {
    protected boolean _isCompatible;
    protected boolean _isReadCompatible;
    protected Object _repositoryObject;
    protected int _repositoryFlag;
    private RepositoryInterface _repository;

    public Metadata() {
    }

    public Metadata(Class type) throws RemoteException {
    }

    public Metadata(Transformation object, Class type) throws RemoteException {
        _repositoryObject = object;
    }

    public Metadata(RepositoryObject object) {
        _repositoryObject = object;
    }

    protected void setCompatibility(UsageVersion oldest, UsageVersion current) {
        _isCompatible = true;
        _isReadCompatible = true;
    }

    public void setRepository(RepositoryInterface repository) {
        _repository = repository;
    }

    protected RepositoryObject object() {
        return (RepositoryObject) _repositoryObject;
    }

    protected Repository repository() {
        return (Repository) _repository;
    }

    public boolean isDeleted() {
        return object().getId() != null && repository() != null && repository().get(object().getId()) == null;
    }

    /** Local copies are never disposed of here. */
    public boolean isDestroyed() {
        return false;
    }

    public String getName() throws RemoteException {
        return object().getName();
    }

    public void setName(String name) throws RemoteException {
        object().setName(name);
    }

    public void setDescription(String description) throws RemoteException {
        object().setDesc(description);
    }

    public String getText() {
        return object().getStoredText();
    }

    public void update() throws ServiceException, RemoteException {
        repository().save();
    }

    /**
     * The body is empty in this stub, so nothing is reloaded from the repository as the platform's
     * refresh would do.
     */
    public void refresh() {
    }

    public void delete() throws ServiceException, RemoteException {
        repository().delete(object());
    }

    public MetadataInterface copyTo(FolderInterface folder, String name) throws ServiceException, RemoteException {
        RepositoryObject to = folder == null ? null : repository().get(folder.getReposKey());
        return repository().wrap(repository().copy(object(), to, name == null ? getName() : name));
    }

    public TypeDescriptorInterface getTypeDescriptor() throws RemoteException {
        final String type = object().getPublicType();
        return new TypeDescriptorInterface() {
            public String getTypeName() {
                return type;
            }
        };
    }

    public String getType() throws RemoteException {
        return object().getType();
    }

    public String getReposId() throws RemoteException {
        return object().getId();
    }

    public String getReposKey() throws RemoteException {
        return object().getKey();
    }

    public String getEntityKey() throws RemoteException {
        return object().getKey();
    }

    public String getEntityURL() throws RemoteException {
        return repository().url(object());
    }

    public String getIdentifier() {
        return object().getId();
    }

    public RepositoryInterface getRepository() throws RemoteException {
        return _repository;
    }

    public String getRepositoryName() {
        return repository().getServerName();
    }

    public Object getRepositoryEntity() {
        return object();
    }

    public FolderInterface getParent() throws RemoteException {
        RepositoryObject folder = repository().get(object().getFolder());
        try {
            return folder == null ? null : (FolderInterface) repository().wrap(folder);
        } catch (ServiceException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    public boolean isAuthorized(String permission) {
        return repository().isAuthorized(object(), permission);
    }

    public List getExtensions() throws RemoteException {
        return new ArrayList<Object>(object().getExtensions());
    }

    public String toString() {
        return String.valueOf(_repositoryObject);
    }
}
