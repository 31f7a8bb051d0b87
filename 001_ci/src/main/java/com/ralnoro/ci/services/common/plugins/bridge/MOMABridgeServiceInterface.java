/*
 * Declares a bridge contract for building and deleting input data and libraries, running optimize,
 * reading scenario and migration data by external id, syncing permissions onto a named library,
 * and login and logout. Every method can throw CIException, and most results are typed Object, so
 * callers must cast them.
 */
package com.ralnoro.ci.services.common.plugins.bridge;

import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.ci.services.common.permissions.PermissionSet;

import java.util.List;
import java.util.Locale;

public interface MOMABridgeServiceInterface {

	public abstract String createInputDataLibrary(String name, String description, Locale locale) throws CIException;

	public abstract Object getCampaignGroupScenarios(String externalId, Locale locale) throws CIException;

	public abstract Object getAssignedPreferredScenario(String objectiveId) throws CIException;

	public abstract Object createInputData(Object inputDataLibrary, Object programAssignment, Locale locale,
			boolean b)  throws CIException;

	public abstract void deleteInputData(String inputDataId) throws CIException;

	/**
	 * Takes the same library and assignment objects as createInputData, but with the flag before
	 * the locale.
	 */
	public abstract Object optimize(Object inputDataLibrary, Object programAssignment, boolean b, Locale locale) throws CIException;

	public abstract void syncInputDataPermissions(String inputDataLibraryName, List<PermissionSet> permissions)  throws CIException;

	public abstract void logout() throws CIException;

	public abstract void login() throws CIException;

	public abstract Object getCampaignGroupMigrationData(String externalId, Locale locale) throws CIException;

}
