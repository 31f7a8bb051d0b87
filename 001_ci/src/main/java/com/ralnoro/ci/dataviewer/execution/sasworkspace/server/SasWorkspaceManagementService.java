/*
 * Declares server-side management of SAS workspace sessions: starting a session for an application
 * name and session type, looking one up by authenticated user name, ending a session and releasing
 * an ended one, mapping a Session to its SASSession and the user's workspace path, and setting up
 * a named library on a SASSession.
 */
package com.ralnoro.ci.dataviewer.execution.sasworkspace.server;

import com.ralnoro.ci.dataviewer.execution.client.InvalidSasSessionException;
import com.ralnoro.ci.dataviewer.execution.server.SASSession;
import com.ralnoro.ci.dataviewer.execution.session.client.Session;
import com.ralnoro.ci.dataviewer.execution.session.client.SessionException;

public interface SasWorkspaceManagementService {

    SASSession getSASSession(Session sessionContext) throws InvalidSasSessionException;

    String getUserWorkspacePath(Session sessionContext);

    Session startSession(String appName, Session.SessionType sessionType) throws SessionException;

    Session getSession(String authenticatedUsername);

    Session endSession(Session sessionContext) throws SessionException;

    void releaseEndedSession(Session sessionContext) throws SessionException;

    void setupLibrary(SASSession sasSession, String libraryName) throws SessionException;

}
