package com.ralnoro.services.information.metadata;

/**
 * Stand-in for the vendor platform: one permission of an identity, granted or denied.
 */
public class PermissionInfo implements PermissionInfoInterface {
    private final String _permission;
    private final boolean _granted;

    public PermissionInfo(String permission, boolean granted) {
        _permission = permission;
        _granted = granted;
    }

    public String getPermission() {
        return _permission;
    }

    public boolean isGranted() {
        return _granted;
    }
}
