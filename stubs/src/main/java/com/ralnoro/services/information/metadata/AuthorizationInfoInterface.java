package com.ralnoro.services.information.metadata;

import java.util.List;

/**
 * Stand-in for the vendor platform: the permissions of one identity on an object.
 */
public interface AuthorizationInfoInterface {
    public IdentityInfo getIdentityInfo();

    public List<PermissionInfoInterface> getPermissionInfoList();

    /**
     * The identity an authorization is about.
     */
    public interface IdentityInfo {
        public IdentityInterface getIdentity();
    }
}
