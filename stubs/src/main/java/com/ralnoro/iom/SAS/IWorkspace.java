package com.ralnoro.iom.SAS;

/**
 * Stand-in for the vendor workspace server: a workspace session.
 */
public interface IWorkspace {
    public IDataService DataService();

    public IFileService FileService();

    public IUtilities Utilities();
}
