package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;
import com.ralnoro.util.UsageVersion;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor platform: the typed wrapper of a repository object, the base of metadata type
 * plug-ins.
 */
public class Metadata implements MetadataInterface {
    protected boolean _isCompatible;
    protected boolean _isReadCompatible;
    protected Object _repositoryObject;
    protected int _repositoryFlag;
    private RepositoryInterface _repository;
    private Class _type = Metadata.class;

    public Metadata() {
    }

    public Metadata(Class type) throws RemoteException {
        _type = type;
    }

    public Metadata(Transformation object, Class type) throws RemoteException {
        _repositoryObject = object;
        _type = type;
    }

    protected void setCompatibility(UsageVersion oldest, UsageVersion current) {
        _isCompatible = true;
        _isReadCompatible = true;
    }

    public void setRepository(RepositoryInterface repository) {
        _repository = repository;
    }

    private Transformation object() {
        return (Transformation) _repositoryObject;
    }

    public String getName() throws RemoteException {
        return object().getName();
    }

    public void setName(String name) throws RemoteException {
        object().setName(name);
    }

    public void update() throws ServiceException, RemoteException {
    }

    public void delete() throws ServiceException, RemoteException {
    }

    public MetadataInterface copyTo(FolderInterface folder, String name) throws ServiceException, RemoteException {
        throw new ServiceException(null, "copy needs the metadata repository");
    }

    public TypeDescriptorInterface getTypeDescriptor() throws RemoteException {
        final String type = object().getPublicType() != null ? object().getPublicType() : _type.getSimpleName();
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
        return getReposId() + "/Transformation";
    }

    public String getEntityKey() throws RemoteException {
        return getReposKey();
    }

    public String getEntityURL() throws RemoteException {
        return getReposKey();
    }

    public RepositoryInterface getRepository() throws RemoteException {
        return _repository;
    }

    public List getExtensions() throws RemoteException {
        return new ArrayList();
    }
}
