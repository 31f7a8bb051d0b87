/*
 * Builds, once at construction, in-memory maps of users, groups and roles read from the foundation
 * repository. Loading searches CI roles, then the groups assigned to each of those roles plus a
 * fixed user role, and every found identity is added with all of its members recursively. childMap
 * keeps the direct member names of each group or role, and identityNames keeps every name already
 * processed. The getters return the live maps and set, so changes made by a caller show up here.
 */
package com.ralnoro.ci.services.common.permissions;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.services.AuthFilters;
import com.ralnoro.ci.services.common.util.StringUtil;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.metadata.IdentityGroupInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.PersonInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains user and group information required by the permission classes.
 *
 */
public class IdentityMap
{
	private Map<String, PersonInterface> users = new HashMap<String, PersonInterface>();
	private Map<String, IdentityGroupInterface> groups;
	private Map<String, IdentityGroupInterface> roles;
	
	// map of groups and roles to the names of their direct child users/groups/roles
	private Map<String, Set<String>> childMap = new HashMap<String, Set<String>>();
	
	/**
	 * Holds every name passed through add, including an identity that is neither a person nor a
	 * group and so lands in no map.
	 */
	private Set<String> identityNames = new HashSet<String>();
	
	/**
	 * Does the repository searches right away, so a ServiceContext must be available and any
	 * search failure is thrown from the constructor.
	 */
	public IdentityMap() throws Exception
	{
		groups = new HashMap<String, IdentityGroupInterface>();
		roles = new HashMap<String, IdentityGroupInterface>();
		loadFromCi();
	}
	
	
	public Set<String> getIdentityNames() {
		return identityNames;
	}
	
	/**
	 * add puts each name in at most one map, so this finds it wherever it is; the result is null
	 * when the name was never loaded.
	 */
	public IdentityInterface getIdentity(String identityName) {
		IdentityInterface id = (IdentityInterface)users.get(identityName);
		if (id == null) {
			id = (IdentityInterface)groups.get(identityName);
			if (id == null) {
				id = (IdentityInterface)roles.get(identityName);
			}
		}
		return id;
	}
	
	public Map<String, PersonInterface> getUsers()
	{
		return users;
	}
	
	public Map<String, IdentityGroupInterface> getRoles()
	{
		return roles;
	}
	
	
	public Map<String, IdentityGroupInterface> getGroups()
	{
		return groups;
	}


	public Map<String, Set<String>> getChildMap() {
		return childMap;
	}

	public PersonInterface getUser(String name)
	{
		return users.get(name);
	}

	public IdentityGroupInterface getGroup(String name)
	{
		return groups.get(name);
	}
	
	/**
	 * Falls back to the identity name itself when the identity is unknown or its display name is
	 * empty.
	 */
	public String getDisplayName(String identityName) throws Exception {
		IdentityInterface id = getIdentity(identityName);
		if (id != null) {
			String displayName = id.getDisplayName();
			if (!StringUtil.isEmpty(displayName)) {
				return displayName;
			}
		}
		return identityName;
	}
	
	public boolean isRole(String identityName) {
		return roles.containsKey(identityName);
	}
	
	public boolean isGroup(String identityName) {
		return groups.containsKey(identityName);		
	}
	
	public boolean isUser(String identityName) {
		return users.containsKey(identityName);
	}
	
	private void loadFromCi() throws Exception {
		String CI_USER_ROLE = "Decision Manager: Usage";
		
		OMIRepositoryInterface omr = ServiceContext.get().getFoundationRepository();
		
		// ----- Load CI-specific roles.
        List<IdentityInterface> results = omr.search(AuthFilters.ciIdentityRoleFilter());        
        if (!results.isEmpty()) {
        	for (IdentityInterface id : results) {
        		add(id);
        	}
        }
        
        // The role names are copied here, so roles that the recursive adds below find as members
        // are not searched for assigned groups themselves.
        List<String> roleNames = new ArrayList<String>(roles.keySet());
        
        // ----- The user role is always loaded explicitly.
        roleNames.add(CI_USER_ROLE);
        
        // ----- Now load all groups assigned to any role known by CI
        for (String roleName : roleNames) {
        	// The fixed user role is searched even when the role search above did not return it.
        	Filter f = AuthFilters.groupRoleFilter(roleName);
        	results = omr.search(f);
        	for (IdentityInterface id : results) {
        		add(id);
        	}
        }
	}
	
	private void add(IdentityInterface id) throws Exception {
		String name = id.getName();
		
		// A name seen before is skipped along with its members; this ends the recursion on loops,
		// for example group A containing B which contains A again, and keeps the first identity
		// loaded under a given name.
		if (!identityNames.contains(name)) {
			identityNames.add(name);
			
			if (id instanceof PersonInterface) {
				users.put(name, (PersonInterface)id);
			} else if (id instanceof IdentityGroupInterface) {
				IdentityGroupInterface ig = (IdentityGroupInterface)id;
				String type = id.getType();
				// Only the type "Role" goes to roles; every other group type goes to groups.
				if ("Role".equals(type)) {					
					roles.put(name, ig);
				} else {
					groups.put(name, ig);
				}
				
				// load children
				Set<String> children = childMap.get(name);
				// The entry is created even for a group with no members, so every loaded group or
				// role has a set.
				if (children == null) {
					children = new HashSet<String>();
					childMap.put(name, children);					
				}
				for (Object obj : ig.getMembers()) {
					// The member name is recorded before the recursive call, so it appears in the
					// set even when that member was already loaded and add returns at once.
					children.add(((IdentityInterface)obj).getName());
					add((IdentityInterface)obj);  // recursively add all users, groups, and roles to the IdentityMap
				}				
			}
		}
	}
	
}
