package com.ralnoro.ci.services.common.admin;

import com.ralnoro.ci.services.common.error.CIException;

import java.util.List;

/**
 * Common interface for proxy objects to the administration services.
 * 
 */
public interface AdminProxy {

    /**
     * Returns a List of View Objects containing information about the users on the system.
     * See {@link UserSessionVO} for details.
     *
     * @return List of UserSessionVO objects.
     * @throws CIException 
     */
    public List<UserSessionVO> getUserSessions() throws CIException;

    /**
     * Method that logs multiple sessions off.
     *
     * @param sessionIdList the session ID list
     * @throws CIException 
     */
    public void logOffSessions(List<UserSessionVO> sessionIdList) throws CIException;

    /**
     * Gets the list of locked objects.
     *
     * @return non-null, possibly empty list
     * @throws CIException 
     */
    public List<LockedObjectVO> getLockedObjects() throws CIException;

    /**
     * Get potential warnings when releasing the specified list of locked objects.
     *
     * @param locks list of LockedObjectVO
     *
     * @return warnings list of warnings
     * @throws CIException
     */
    public List<String> getReleaseWarnings(List<LockedObjectVO> locks) throws CIException;

    /**
     * Tells the back end to unlock the objects with the given IDs.
     * 
     * @param objectsToUnlock
     * @throws CIException
     */
    public void releaseLockedObjects(List<LockedObjectVO> objectsToUnlock) throws CIException;

    /**
     *
     * Gets the environment variables for the environment.
     * @return
     * @throws CIException
     */
    public String getEnvironmentVariables() throws CIException;

    /**
     * Update the environment variables for the shell.
     *
     * @param promptLoaderId
     */
    public void updateEnvironmentVariables(String promptLoaderId) throws CIException;

    /**
     * Set an appConfig in the flex session.
     */
    public void setAppConfig(String appConfig) throws CIException;

}
