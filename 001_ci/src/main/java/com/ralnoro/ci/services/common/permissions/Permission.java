package com.ralnoro.ci.services.common.permissions;

import com.ralnoro.services.information.metadata.PermissionInfo;
import com.ralnoro.services.information.metadata.PermissionInfoInterface;

import java.io.Serializable;

/**
 * A permission granted (Read, Write, ...) or denied (DenyRead, DenyWrite, ...) to an identity; an
 * explicit one is set on the object itself.
 */
public class Permission implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        Read, Write, ReadMetadata, WriteMetadata, WriteMemberMetadata, Approve, DenyRead, DenyWrite, DenyReadMetadata,
        DenyWriteMetadata, DenyApprove
    }

    private final Type type;
    private final boolean explicit;

    public Permission(Type type) {
        this(type, false);
    }

    public Permission(Type type, boolean explicit) {
        this.type = type;
        this.explicit = explicit;
    }

    /** A permission as the repository holds it on an object: explicit. */
    public Permission(PermissionInfoInterface info) {
        // "Deny" is put in front when the permission is not granted, so a denied Read becomes
        // DenyRead. A name with no matching Type makes valueOf throw IllegalArgumentException.
        this(Type.valueOf((info.isGranted() ? "" : "Deny") + info.getPermission()), true);
    }

    public Type getType() {
        return type;
    }

    public boolean isExplicit() {
        return explicit;
    }

    /** @return the permission as the repository holds it */
    public PermissionInfoInterface asPermissionInfo() {
        String name = type.name();
        boolean denied = name.startsWith("Deny");
        // This reverses the constructor: substring(4) drops "Deny", so DenyWrite becomes Write,
        // not granted. Whether the permission is explicit is not carried over.
        return new PermissionInfo(denied ? name.substring(4) : name, !denied);
    }

    public String toString() {
        return type + (explicit ? " (explicit)" : "");
    }
}
