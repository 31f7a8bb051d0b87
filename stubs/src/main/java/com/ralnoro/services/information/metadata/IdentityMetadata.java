package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryObject;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor platform: identities of the metadata repository stand-in (a Person, an
 * IdentityGroup whose public type says whether it is a Role or a UserGroup) and access control
 * templates. An identity's display name is its field DisplayName.
 */
public class IdentityMetadata extends Metadata implements IdentityInterface {

    public IdentityMetadata(RepositoryObject object) {
        super(object);
    }

    public String getDisplayName() {
        String display = object().getFields().get("DisplayName");
        return display == null ? object().getName() : display;
    }

    /** A type of "Role" or "UserGroup" for a group, as its public type says. */
    public String getType() throws RemoteException {
        return object().getPublicType() == null || object().getPublicType().isEmpty() ? object().getType() : object().getPublicType();
    }

    /**
     * A person.
     */
    public static class Person extends IdentityMetadata implements PersonInterface {
        public Person(RepositoryObject object) {
            super(object);
        }
    }

    /**
     * A user group or a role.
     */
    public static class Group extends IdentityMetadata implements IdentityGroupInterface {
        public Group(RepositoryObject object) {
            super(object);
        }

        public List getMembers() throws RemoteException {
            List<Object> members = new ArrayList<Object>();
            for (RepositoryObject member : object().associated("Members")) {
                try {
                    members.add(repository().wrap(member));
                } catch (ServiceException e) {
                    throw new RemoteException(e.getMessage(), e);
                }
            }
            return members;
        }
    }

    /**
     * An access control template.
     */
    public static class Template extends Metadata implements AccessControlTemplateInterface {
        public Template(RepositoryObject object) {
            super(object);
        }
    }
}
