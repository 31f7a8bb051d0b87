package com.ralnoro.iom.SAS;

/**
 * Stand-in for the vendor workspace server: the data service of a workspace, which assigns
 * librefs.
 */
public interface IDataService {
    public void AssignLibref(String name, String engine, String path, String options);

    public void DeassignLibref(String name);

    /** Gives the names of the assigned librefs. */
    public void ListLibrefs(com.ralnoro.iom.SASIOMDefs.StringSeqHolder names);
}
