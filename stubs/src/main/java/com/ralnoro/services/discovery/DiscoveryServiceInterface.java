package com.ralnoro.services.discovery;

import java.util.Iterator;

/**
 * Stand-in for the vendor platform: the discovery service, which finds the services deployed here and elsewhere.
 */
public interface DiscoveryServiceInterface {
    public Iterator getLocalServices() throws Exception;

    public Iterator getRemoteServices() throws Exception;
}
