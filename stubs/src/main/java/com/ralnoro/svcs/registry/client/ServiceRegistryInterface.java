package com.ralnoro.svcs.registry.client;

import java.util.Map;

/**
 * Stand-in for the vendor platform: the service registry.
 */
public interface ServiceRegistryInterface {
    public Map<String, RegisteredService> getAllServices() throws Exception;
}
