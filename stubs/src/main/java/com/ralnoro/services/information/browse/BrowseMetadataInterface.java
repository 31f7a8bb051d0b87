package com.ralnoro.services.information.browse;

/**
 * Stand-in for the vendor platform: the browse view of a metadata object.
 */
public interface BrowseMetadataInterface {
    public String getSmartType();
}
