package com.ralnoro.iom.SASIOMDefs;

/**
 * Stand-in for the vendor workspace server: holds a sequence of strings a call returns.
 */
public final class StringSeqHolder {
    /**
     * Starts empty here; a generated CORBA holder starts with null.
     */
    public String[] value = new String[0];
}
