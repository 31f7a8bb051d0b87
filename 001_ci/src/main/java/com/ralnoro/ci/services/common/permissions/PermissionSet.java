package com.ralnoro.ci.services.common.permissions;

import com.ralnoro.services.information.metadata.PermissionInfoInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains a set of permissions for a user or group.
 */
public class PermissionSet implements Serializable
{

    private static final long serialVersionUID = 1L;
    /**
     * At most one Permission per type; adding a type replaces the earlier entry and its explicit
     * flag.
     */
    private Map<Permission.Type, Permission> permissions = new HashMap<Permission.Type, Permission>();
    private String identityName;
    private String displayName;
    
    /**
     * Whether the identity of this set is a group.
     */
    private boolean group;

    public PermissionSet(String identName, String dispName, boolean grp)
    {
        identityName = identName;
        displayName = dispName;
        group = grp;
    }
    
    public boolean isGroup() {
        return group;
    }
    
    public boolean hasPermission(Permission.Type pt) {
    	return permissions.containsKey(pt);
    }

    public boolean hasExplicitWrite()
    {
        return hasExplicit(Permission.Type.Write);
    }
    
    public boolean hasWrite()
    {
        return permissions.containsKey(Permission.Type.Write);
    }

    public boolean hasExplicitRead()
    {
        return hasExplicit(Permission.Type.Read);
    }

    public boolean hasRead()
    {
        return permissions.containsKey(Permission.Type.Read);
    }

    public boolean hasExplicitWriteMetadata()
    {
        return hasExplicit(Permission.Type.WriteMetadata);
    }
    
    public boolean hasWriteMetadata()
    {
        return permissions.containsKey(Permission.Type.WriteMetadata);
    }

    public boolean hasExplicitReadMetadata()
    {
        return hasExplicit(Permission.Type.ReadMetadata);
    }

    public boolean hasReadMetadata()
    {
        return permissions.containsKey(Permission.Type.ReadMetadata);
    }
    
    public String getDisplayName()
    {
        return displayName;
    }
    
    public String getIdentityName()
    {
        return identityName;
    }
    
    /**
     * True when the set holds Write and ReadMetadata, whatever else it holds.
     */
    public boolean isUser()
    {
        if (permissions.containsKey(Permission.Type.Write)
                && permissions.containsKey(Permission.Type.ReadMetadata))
        {
            // has both Write and ReadMetadata
            return true;
        }
        
        return false;
    }
    
    
    /**
     * Clears this PermissionSet of all 
     * Permissions and adds the following to
     * simulate having User permissions:
     *      - Write
     *      - ReadMetadata
     *      - DenyWriteMetadata
     *      - DenyRead
     */
    public void setUserPermissions()
    {
        permissions.clear();
        addPermissions(Permission.Type.Write, 
                Permission.Type.ReadMetadata,
                Permission.Type.DenyWriteMetadata,
                Permission.Type.DenyRead);
    }
    
    /**
     * Only the Approve type is checked.
     */
    public boolean isApprover() {
    	return permissions.containsKey(Permission.Type.Approve);
    }
    
    /**
     * Sets Read, ReadMetadata, WriteMetadata, DenyWrite and Approve.
     */
    public void setApproverPermissions() {
    	permissions.clear();
    	addPermissions(Permission.Type.Read,
    			Permission.Type.ReadMetadata,
    			Permission.Type.WriteMetadata,
    			Permission.Type.DenyWrite,
    			Permission.Type.Approve);
    }
    
    /**
     * An approver set also satisfies this check.
     */
    public boolean isEditor()
    {
        if (permissions.containsKey(Permission.Type.Read)
                && permissions.containsKey(Permission.Type.ReadMetadata)
                && permissions.containsKey(Permission.Type.WriteMetadata))
        {
            // has Read, ReadMetadata and WriteMetadata.
            //    Other Permissions such as Write or DenyMetadata are okay.
            return true;
        }
        return false;
    }

    /**
     * Adding Write removes the DenyWrite set by setEditorPermissions, leaving Read, ReadMetadata,
     * WriteMetadata and Write.
     */
    public void setUserAndEditorPermissions() {
    	setEditorPermissions();
    	addPermission(Permission.Type.Write);
    }
    
    /**
     * Clears this PermissionSet of all Permissions
     * and adds the following to simulate having
     * editor permissions:
     *      - Read
     *      - ReadMetadata
     *      - WriteMetadata
     *      - DenyWrite
     */
    public void setEditorPermissions()
    {
        permissions.clear();
        addPermissions(Permission.Type.Read, 
                Permission.Type.ReadMetadata,
                Permission.Type.WriteMetadata,
                Permission.Type.DenyWrite);
    }

    public boolean isViewer()
    {
        if (permissions.containsKey(Permission.Type.Read)
                && permissions.containsKey(Permission.Type.ReadMetadata))
        {
            // has Read, ReadMetadata.  
            //     Other Permissions such as DenyMetadata or Editor are okay.
            return true;
        }
        
        return false;
    }
    
    /**
     * Clears this PermissionSet of all Permissions
     * and adds the following to simulate having viewer
     * permissions:
     *      - Read
     *      - ReadMetadata
     *      - DenyWriteMetadata
     *      - DenyWrite
     */
    public void setViewerPermissions()
    {
        permissions.clear();
        addPermissions(Permission.Type.Read, 
                Permission.Type.ReadMetadata,
                Permission.Type.DenyWriteMetadata,
                Permission.Type.DenyWrite);
    }
    
    
    public Permission getPermission(Permission.Type pt)
    {
        return permissions.get(pt);
    }
    
    public void addPermission(Permission permission)
    {
        // Removes the opposite deny or grant first, so a type and its opposite never both stay in
        // the set.
        removeConflictingPermission(permission.getType()); 
        permissions.put(permission.getType(), permission);
    }

    public void addPermissions(Permission.Type... types)
    {
        for (Permission.Type type : types)
            addPermission(type);
    }

    
    public Collection<Permission> getPermissions()
    {
        // A live view of the map; removals through it change this set.
        return permissions.values();
    }

    public void removePermission(Permission.Type type)
    {
        permissions.remove(type);
    }
    
    /**
     * Despite the name, the map ends up with five entries, each built with the flag set to true.
     * Conflicts are not checked, because the map is empty after clear.
     */
    public void removePermissions() 
    {
        // Replaces all permissions with Read, Write, ReadMetadata, WriteMetadata
        // and Approve, each created with the flag set to true.
        permissions.clear();
        Permission p = new Permission(Permission.Type.Read, true);
        permissions.put(p.getType(), p);
        p = new Permission(Permission.Type.Write, true);
        permissions.put(p.getType(), p);
        p = new Permission(Permission.Type.ReadMetadata, true);
        permissions.put(p.getType(), p);
        p = new Permission(Permission.Type.WriteMetadata, true);
        permissions.put(p.getType(), p);
        p = new Permission(Permission.Type.Approve, true);
        permissions.put(p.getType(), p);        
    }
    
    public void clear()
    {
        permissions.clear();
    }

    
    @Override public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("PermissionSet {").append('\n');
        sb.append(" identity = ").append(identityName).append('\n');
        sb.append(" displayName = ").append(displayName).append('\n');
        sb.append(" group = ").append(group).append('\n');
        
        for (Permission p : permissions.values())
            sb.append(' ').append(p).append('\n');
        
        sb.append('}');
        return sb.toString();
    }
    
    /**
     * False when the type is absent or present but not explicit.
     */
    private boolean hasExplicit(Permission.Type pt)
    {
        Permission p = permissions.get(pt);
        if (p != null && p.isExplicit())
            return true;
        
        return false;
    }

    /**
     * Adds a new Permission of the given type, removing any conflicting one first.
     * @param type
     */
    public void addPermission(Permission.Type type)
    {
        removeConflictingPermission(type);
    	permissions.put(type, new Permission(type));    	
    }



	/**
	 * Converts 0 or more Permissions in this PermissionSet to SAS-specific
	 * PermissionInfo objects so that the SAS AuthorizationUtil can save them
	 * to the metadata server.
	 * 
	 * @return 0 or more PermissionInfo objects, depending on how many 
	 *         permissions are assigned to this PermissionSet
	 */
	public List<PermissionInfoInterface> asPermissionInfos()
	{
		List<PermissionInfoInterface> perms = new ArrayList<PermissionInfoInterface>();
			
		for (Permission perm : getPermissions()) {
			PermissionInfoInterface pi = perm.asPermissionInfo();
			// Permissions that give no PermissionInfo are left out, so the list can be shorter
			// than the set.
			if (pi != null) perms.add(pi);
		}
			
		return perms;	
	}
	
	/*
	 * If a permission is being added that conflicts with an assigned permission, this method will remove them locally on the PermissionSet. 
	 */
	private void removeConflictingPermission(Permission.Type permType) {
	    // Each grant and its deny form remove one another, for example adding DenyRead drops Read.
	    // Any other type removes nothing.
	    if (permType == Permission.Type.Approve) {
	    	permissions.remove(Permission.Type.DenyApprove);
	    } else if (permType == Permission.Type.ReadMetadata) {
	    	permissions.remove(Permission.Type.DenyReadMetadata);
	    } else if (permType == Permission.Type.WriteMetadata) {
	    	permissions.remove(Permission.Type.DenyWriteMetadata);
	    } else if (permType == Permission.Type.Read) {
	    	permissions.remove(Permission.Type.DenyRead);
	    } else if (permType == Permission.Type.Write) {
	    	permissions.remove(Permission.Type.DenyWrite);
	    } else if (permType == Permission.Type.DenyApprove) {
	    	permissions.remove(Permission.Type.Approve);
	    } else if (permType == Permission.Type.DenyReadMetadata) {
	    	permissions.remove(Permission.Type.ReadMetadata);
	    } else if (permType == Permission.Type.DenyWriteMetadata) {
	    	permissions.remove(Permission.Type.WriteMetadata);
	    } else if (permType == Permission.Type.DenyRead) {
	    	permissions.remove(Permission.Type.Read);
	    } else if (permType == Permission.Type.DenyWrite) {
	    	permissions.remove(Permission.Type.Write);
	    }	    
	}
	
}
