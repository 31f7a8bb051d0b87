package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Stand-in for the vendor platform: a group of identities, a user group or a role (its type).
 */
public interface IdentityGroupInterface extends IdentityInterface {
    /** @return the member identities */
    public List getMembers() throws RemoteException;
}
