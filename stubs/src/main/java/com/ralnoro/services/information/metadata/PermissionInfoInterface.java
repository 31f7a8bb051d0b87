package com.ralnoro.services.information.metadata;

/**
 * Stand-in for the vendor platform: one permission of an identity, granted or denied.
 */
public interface PermissionInfoInterface {
    /** @return the permission, for example "Write" */
    public String getPermission();

    public boolean isGranted();
}
