package com.ralnoro.iom.SAS;

import org.omg.CORBA.StringHolder;

/**
 * Stand-in for the vendor workspace server: the files and folders of a workspace.
 */
public interface IFileService {
    public void MakeDirectory(String parent, String name);

    /** @param fullName is given the file's full name */
    public IFileref AssignFileref(String name, String engine, String path, String options, StringHolder fullName);

    public void DeassignFileref(String name);
}
