package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.Metadata;
import com.ralnoro.services.information.metadata.SoftwareComponentInterface;
import com.ralnoro.services.security.ApplicationAuthorization;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor metadata server, as a signed-in user sees it: its one repository, the
 * foundation repository. The actions of an application are the objects its software component
 * holds under Actions; the user may take those it may Read.
 */
public class MetadataServer implements MetadataServerInterface {
    private final Repository _repository;

    public MetadataServer(Repository repository) {
        _repository = repository;
    }

    public OMIRepositoryInterface getFoundationRepository() {
        return _repository;
    }

    public List search(Filter filter) throws ServiceException {
        return _repository.search(filter);
    }

    public int getCountNoSecurity(Filter filter, String repository) throws ServiceException {
        return _repository.search(filter).size();
    }

    public List<ApplicationAuthorization> getApplicationActionsAuthorizations(SoftwareComponentInterface component) {
        List<ApplicationAuthorization> actions = new ArrayList<ApplicationAuthorization>();
        for (final RepositoryObject action : _repository.get(((Metadata) component).getIdentifier()).associated("Actions")) {
            final boolean granted = _repository.isAuthorized(action, "Read");
            actions.add(new ApplicationAuthorization() {
                public boolean isGranted() {
                    return granted;
                }

                public String getActionIdentifier() {
                    return action.getName();
                }
            });
        }
        return actions;
    }

    public String toString() {
        return "MetadataServer{" + _repository.getServerName() + "}";
    }
}
