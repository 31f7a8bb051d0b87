package com.ralnoro.ci.services.common.permissions;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.error.ServicesException;
import com.ralnoro.ci.services.common.util.StringUtil;
import com.ralnoro.services.information.metadata.AuthorizationInfoInterface;
import com.ralnoro.services.information.metadata.AuthorizationUtil;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PermissionInfoInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads and writes per-identity permission sets on a metadata object, covering only identities
 * present in the IdentityMap built at construction.
 */
public class PermissionUtil extends ActUtil {

	private static Logger logger = Logger.getLogger(PermissionUtil.class);

	// instance variables
	private IdentityMap identityMap;

	// Constructor
	public PermissionUtil() throws Exception {
		// Built once here and replaced only by refresh(), so identities added later are ignored
		// until refresh() runs.
		identityMap = new IdentityMap();
	}

	// ---------- Getter Methods ----------
	
	/**
	 * Return the Identity Map
	 * @return IdentityMap.
	 */
	public IdentityMap getIdentityMap() {
		return identityMap;
	}

	/**
	 * Removes permissions on an object while retaining the permission for the current user.
	 * @param mi - The report root object for which the permissions are to be removed.
	 * @throws Exception
	 */
	public void removePermissions(MetadataInterface mi) throws Exception {

		if (mi == null) {
			return;
		}

		// Only identities known to identityMap appear here, so no other authorization on the
		// object is read or rewritten.
		Collection<PermissionSet> existing = getPermissions(mi).values();
		String currentUser = ServiceContext.get().getUserContext().getName();

		for (PermissionSet pset : existing) {
			// The current user's set is left as read; removePermissions is called on every other
			// set before all are written back.
			if (!pset.getIdentityName().equals(currentUser)) {
				pset.removePermissions();
			}
		}
		// setPermissions writes nothing for an empty collection, so an object with no known
		// identities is left untouched.
		List<PermissionSet> updates = new ArrayList<PermissionSet>(existing);
		setPermissions(mi, updates);
	}

	
	/**
	 * Returns the <code>PermissionSet</code> for the current user of the report.
	 * @param mi - The report root object for which the current user's permissions are to be returned.
	 * @return PermissionSet.
	 */
	public PermissionSet getCurrentUserPermissions(MetadataInterface mi) {

		// Any failure is logged and turned into null, so callers must handle null as well as an
		// empty set.
		try {
			String identName = ServiceContext.get().getUserContext().getName();
			if (mi == null || identName == null) {
				return null;
			}
			return getPermissions(mi, identName);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
		return null;
	}

	/**
	 * Returns <code>Map<String, PermissionSet></code> for the report.
	 * @param mi - The report root object for which the permissions are to be returned.
	 * @return Map<String, PermissionSet>.
	 */
	public Map<String, PermissionSet> getPermissions(MetadataInterface mi) {

		Map<String, PermissionSet> permissions = new HashMap<String, PermissionSet>();

		try {

			if (mi != null) {

				AuthorizationUtil au = new AuthorizationUtil(mi, false);
				List<AuthorizationInfoInterface> auths = au.getAuthorizationsAll();

				if (auths != null) {

					for (AuthorizationInfoInterface auth : auths) {

						String idName = auth.getIdentityInfo().getIdentity()
								.getName();

						// Only return permissions for users and groups we have
						// in record
						if (identityMap.getIdentityNames().contains(idName)) {

							String displayName = identityMap
									.getDisplayName(idName);
							boolean grp = identityMap.getGroups().containsKey(
									idName);

							PermissionSet pset = new PermissionSet(idName,
									displayName, grp);

							List<PermissionInfoInterface> perms = auth
									.getPermissionInfoList();
							for (PermissionInfoInterface perm : perms) {
								pset.addPermission(new Permission(perm));
							}
							// Keyed by identity name, so a second authorization for the same name
							// replaces the first.
							permissions.put(idName, pset);
						}
					}
				}
			}
		} catch (Exception e) {
			// Failures propagate to the caller, unlike the single-identity overload, which logs
			// them and returns.
			ServicesException.rethrow(e);
		}

		return permissions;
	}

	/**
	 * Returns the <code>PermissionSet</code> for a specific user of the report.
	 * @param mi - The report root object for which the specific user's permissions are to be returned.
	 * @param identName - The identity name of the user for which the permissions is to be returned.
	 * @return PermissionSet.
	 */
	public PermissionSet getPermissions(MetadataInterface mi, String identName) {

		PermissionSet permissions = null;

		try {

			// Null object or empty name gives null; every other path returns a set.
			if (mi == null || StringUtil.isEmpty(identName)) {
				return null;
			}

			String displayName = identityMap.getDisplayName(identName);
			boolean grp = identityMap.getGroups().containsKey(identName);

			// Created before the identity lookup, so an unknown identity or one without
			// authorizations gets an empty set, not null. An exception after this line still
			// returns the set as filled so far.
			permissions = new PermissionSet(identName, displayName, grp);

			IdentityInterface id = identityMap.getIdentity(identName);

			if (id != null) {

				AuthorizationUtil au = new AuthorizationUtil(mi, false);
				AuthorizationInfoInterface aii = au.getAuthorizations(id, null);

				if (aii != null) {
					List<PermissionInfoInterface> perms = aii
							.getPermissionInfoList();
					for (PermissionInfoInterface perm : perms) {
						permissions.addPermission(new Permission(perm));
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return permissions;
	}

	// ---------- Setter Methods ----------

	/**
	 * Writes permissions for each user on the report root object.
	 * @param mi - The report root object for which the permissions are to be set.
	 * @param psets - Collection of <code>PermissionSet</code>.
	 */
	public void setPermissions(MetadataInterface mi, Collection<PermissionSet> psets) {

			try {

				if (mi == null) {
					return;
				}

				// Returns before anything is written, including the current user's explicit
				// metadata permissions.
				if (psets == null || psets.isEmpty()) {
					return;
				}

				AuthorizationUtil au = new AuthorizationUtil(mi, false); // setting
																			// batch
																			// = false
																			// will
																			// write
																			// the
																			// permissions.
				// First write explicit metadata permissions for the
				// current user before the other permission sets.
				PermissionSet userPset = getCurrentUserPermissions(mi);
				// Requires a current-user set from getCurrentUserPermissions; a null there throws
				// into the outer catch, which rethrows.
				IdentityInterface id = identityMap.getIdentity(userPset
						.getIdentityName());

				// Order matters: the current user gets ReadMetadata, WriteMetadata and
				// WriteMemberMetadata before any other identity is changed. The user's final set
				// is written last.
				au.setAuthorizations(id,this.explicitMetadataPermissions(userPset) );

				// Now walk through the potential collection of
				// PermissionSets, saving
				// the permissions to the metadata.
				for (PermissionSet pset : psets) {

					id = identityMap.getIdentity(pset.getIdentityName());

					if (id != null) {
						// skip the current user
						if (!pset.getIdentityName().equals(
								userPset.getIdentityName())) {
							try {
								// A failure for one identity is logged and the loop goes on, so
								// the others are still written and committed.
								au.setAuthorizations(id, pset.asPermissionInfos());
							} catch (Exception e) {

								logger.error(
												"User '"
												+ userPset.getDisplayName()
												+ "' failed to update permissions on object "
												+ mi.getName(), e);
							}
						}
						else {
							// Update in place the PermissionSet of the current user.
							userPset = pset;
						}						
					}
				}

				// Now write the current users's new permissions.
				id = identityMap.getIdentity(userPset.getIdentityName());
				// Uses the current user's set from the collection when present, otherwise the set
				// read at the start.
				au.setAuthorizations(id, userPset.asPermissionInfos());
				au.commit();

			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				System.out.println("Failing PermissionSet collection");
				for (PermissionSet pset : psets) {
					System.out.println(pset);
				}
				// After logging and printing the collection, the error goes on to the caller.
				ServicesException.rethrow(e, false);
			}
	}

	/**
	 * Writes permissions for a specific user for the report root object.
	 * @param mi - The report root object for which the permissions are to be set.
	 * @param pset - The <code>PermissionSet</code> to be set for the object.
	 */
	public void setPermissions(MetadataInterface mi, PermissionSet pset) {

		try {

			// Null arguments are ignored silently, and an identity missing from identityMap writes
			// nothing.
			if (mi == null || pset == null) {
				return;
			}

			IdentityInterface id = identityMap.getIdentity(pset
					.getIdentityName());

			if (id != null) {

				List<PermissionInfoInterface> updates = new ArrayList<PermissionInfoInterface>();

				for (Permission p : pset.getPermissions()) {
					updates.add(p.asPermissionInfo());
				}

				AuthorizationUtil au = new AuthorizationUtil(mi, false);
				au.setAuthorizations(id, updates);

				au.commit();
			}

		} catch (Exception e) {
			// Errors are logged, not rethrown, so callers cannot tell whether the write succeeded.
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Reloads the identity map.
	 */
	public void refresh() throws Exception {

		// Create a new user map
		identityMap = new IdentityMap();
	}

	
	 /**
     * Builds a set of explicit metadata permissions (ReadMetadata, WriteMetadata,
     * WriteMemberMetadata) for the identity of the given permission set.
     * @param p - currently configured permissions 
     * @return List<PermissionInfoInterface> - explicitly assigned metadata permissions
     */
    private List<PermissionInfoInterface> explicitMetadataPermissions(PermissionSet p){
    	
    	// The group flag is always false, and only the three metadata types are added, whatever p
    	// already holds.
    	PermissionSet pset = new PermissionSet(p.getIdentityName(), p.getDisplayName(), false);
    	pset.addPermission(Permission.Type.ReadMetadata);
    	pset.addPermission(Permission.Type.WriteMetadata);
    	pset.addPermission(Permission.Type.WriteMemberMetadata);
    	return pset.asPermissionInfos();
    }
}
