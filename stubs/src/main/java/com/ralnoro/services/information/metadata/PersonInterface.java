package com.ralnoro.services.information.metadata;

/**
 * Stand-in for the vendor platform: a person registered in metadata.
 */
public interface PersonInterface {
    public String getName();

    public String getDisplayName();
}
