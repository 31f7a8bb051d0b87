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
import java.util.Map;

/**
 * Stand-in for the vendor platform: the typed wrapper of a repository object, the base of metadata
 * type plug-ins. Changes to the name are written by update(); delete() and copyTo() take effect at
 * once.
 */
public class Metadata implements MetadataInterface {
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

    public String getName() throws RemoteException {
        return object().getName();
    }

    public void setName(String name) throws RemoteException {
        object().setName(name);
    }

    public void update() throws ServiceException, RemoteException {
        repository().save();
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

    public RepositoryInterface getRepository() throws RemoteException {
        return _repository;
    }

    public List getExtensions() throws RemoteException {
        List<ExtensionInterface> extensions = new ArrayList<ExtensionInterface>();
        for (final Map.Entry<String, String> e : object().getExtensions().entrySet()) {
            extensions.add(new ExtensionInterface() {
                public String getName() {
                    return e.getKey();
                }

                public String getValue() {
                    return e.getValue();
                }
            });
        }
        return extensions;
    }
}
