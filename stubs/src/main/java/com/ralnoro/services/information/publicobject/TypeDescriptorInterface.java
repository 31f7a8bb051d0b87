package com.ralnoro.services.information.publicobject;

/**
 * Stand-in for the vendor platform: the public type of a metadata object.
 */
public interface TypeDescriptorInterface {
    public String getTypeName();
}
