package com.ralnoro.iom.SAS;

/**
 * Stand-in for the vendor workspace server: a fileref, a name for a file of the workspace.
 */
public interface IFileref {
    public IBinaryStream OpenBinaryStream(StreamOpenMode mode);
}
