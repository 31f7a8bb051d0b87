package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Repository;
import com.ralnoro.services.information.RepositoryObject;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor platform: reads and sets the permissions identities hold on one object
 * (set directly on it, not inherited), and applies access control templates; commit() writes the
 * changes.
 */
public class AuthorizationUtil {
    private final Metadata _metadata;

    public AuthorizationUtil(MetadataInterface mi, boolean batch) {
        _metadata = (Metadata) mi;
    }

    private RepositoryObject object() {
        return _metadata.object();
    }

    private Repository repository() {
        return _metadata.repository();
    }

    public List<AuthorizationInfoInterface> getAuthorizationsAll() throws RemoteException {
        List<AuthorizationInfoInterface> all = new ArrayList<AuthorizationInfoInterface>();
        for (String identity : object().getPermissions().keySet()) {
            AuthorizationInfoInterface info = authorization(identity);
            if (info != null) {
                all.add(info);
            }
        }
        return all;
    }

    /** @return the identity's permissions on the object, or null when it has none */
    public AuthorizationInfoInterface getAuthorizations(IdentityInterface identity, Object options) throws RemoteException {
        return object().getPermissions().containsKey(identity.getName()) ? authorization(identity.getName()) : null;
    }

    private AuthorizationInfoInterface authorization(String identityName) throws RemoteException {
        final IdentityInterface identity = repository().identity(identityName);
        if (identity == null) {
            return null;
        }
        final List<PermissionInfoInterface> permissions = new ArrayList<PermissionInfoInterface>();
        for (Map.Entry<String, Boolean> p : object().getPermissions().get(identityName).entrySet()) {
            permissions.add(new PermissionInfo(p.getKey(), p.getValue()));
        }
        return new AuthorizationInfoInterface() {
            public IdentityInfo getIdentityInfo() {
                return new IdentityInfo() {
                    public IdentityInterface getIdentity() {
                        return identity;
                    }
                };
            }

            public List<PermissionInfoInterface> getPermissionInfoList() {
                return permissions;
            }
        };
    }

    /** Replaces the identity's permissions on the object; none removes them. */
    public void setAuthorizations(IdentityInterface identity, List<PermissionInfoInterface> permissions) throws RemoteException {
        if (permissions == null || permissions.isEmpty()) {
            object().getPermissions().remove(identity.getName());
            return;
        }
        Map<String, Boolean> set = new LinkedHashMap<String, Boolean>();
        for (PermissionInfoInterface p : permissions) {
            set.put(p.getPermission(), p.isGranted());
        }
        object().getPermissions().put(identity.getName(), set);
    }

    /** Gives the object the template's permissions. */
    public void applyACT(AccessControlTemplateInterface act) {
        RepositoryObject template = repository().get(((Metadata) act).getIdentifier());
        for (Map.Entry<String, Map<String, Boolean>> identity : template.getPermissions().entrySet()) {
            Map<String, Boolean> set = object().getPermissions().get(identity.getKey());
            if (set == null) {
                set = new LinkedHashMap<String, Boolean>();
                object().getPermissions().put(identity.getKey(), set);
            }
            set.putAll(identity.getValue());
        }
        object().associated("AccessControlTemplates").remove(template);
        object().associated("AccessControlTemplates").add(template);
    }

    /** @return the templates applied to the object */
    public List<AccessControlTemplateInterface> getACTs() throws ServiceException {
        List<AccessControlTemplateInterface> acts = new ArrayList<AccessControlTemplateInterface>();
        for (RepositoryObject template : object().associated("AccessControlTemplates")) {
            acts.add((AccessControlTemplateInterface) repository().wrap(template));
        }
        return acts;
    }

    /** Takes the template away from the object. */
    public void removeACT(AccessControlTemplateInterface act) {
        object().associated("AccessControlTemplates").remove(repository().get(((Metadata) act).getIdentifier()));
    }

    public void commit() throws ServiceException {
        repository().save();
    }
}
