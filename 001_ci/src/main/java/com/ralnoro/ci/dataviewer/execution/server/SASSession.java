package com.ralnoro.ci.dataviewer.execution.server;

import com.ralnoro.iom.SAS.IWorkspace;

/**
 * The workspace behind a session, with its work folder.
 */
public class SASSession {
	/**
	 * Both fields are final, so a session keeps one workspace and one work folder for its life.
	 */
	private final IWorkspace workspace;
	private final String workDir;

	public SASSession(IWorkspace workspace, String workDir) {
		this.workspace = workspace;
		this.workDir = workDir;
	}

	public IWorkspace getWorkspace() {
		return workspace;
	}

	public String getWorkDir() {
		return workDir;
	}
}
