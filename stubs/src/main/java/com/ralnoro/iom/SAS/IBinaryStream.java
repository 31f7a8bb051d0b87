package com.ralnoro.iom.SAS;

/**
 * Stand-in for the vendor workspace server: a binary stream to a file of the workspace.
 */
public interface IBinaryStream {
    public void Write(byte[] bytes);

    public void Close();
}
