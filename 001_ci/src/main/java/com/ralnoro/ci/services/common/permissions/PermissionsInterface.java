package com.ralnoro.ci.services.common.permissions;

import com.ralnoro.ci.services.common.error.CIException;

import java.util.List;

/**
 * What a client asks of the permissions service: the signed-in user's capabilities, overall, for
 * an application or for a list of them, and the subjects that access controls can name.
 */
public interface PermissionsInterface {

	public List<String> getCapabilities() throws CIException;

	public List<String> getCapabilitiesByAppName(String appName) throws CIException;

	public List<String> getCapabilitiesForList(List<String> applications) throws CIException;

	/**
	 * The list is raw, so its element type is set by the implementation and callers must cast.
	 */
	@SuppressWarnings("rawtypes")
	public List getAccessControlSubjects() throws CIException;
}
