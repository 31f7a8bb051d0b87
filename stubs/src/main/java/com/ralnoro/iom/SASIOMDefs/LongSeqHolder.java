package com.ralnoro.iom.SASIOMDefs;

/**
 * Stand-in for the vendor workspace server: holds a sequence of numbers a call returns.
 */
public final class LongSeqHolder {
    /**
     * Starts empty here; a generated CORBA holder starts with null.
     */
    public int[] value = new int[0];
}
