package com.ralnoro.iom.SAS.IOptionServicePackage;

/**
 * Stand-in for the vendor workspace server: holds the errors of the options that could not be set.
 */
public final class SetErrorSeqHolder {
    /**
     * Starts empty here; a generated CORBA holder starts with null.
     */
    public String[] value = new String[0];
}
