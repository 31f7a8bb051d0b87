package com.ralnoro.services.information.metadata;

import java.util.List;

/**
 * Stand-in for the vendor platform: a server component registered in metadata.
 */
public interface OMRServerComponent {
    public List getSourceConnections();
}
