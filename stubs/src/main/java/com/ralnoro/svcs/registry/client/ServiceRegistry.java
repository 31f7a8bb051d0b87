package com.ralnoro.svcs.registry.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the vendor platform: the service registry, holding the services and URLs it is given.
 */
public class ServiceRegistry implements ServiceRegistryInterface {
    private final Map<String, RegisteredService> _services = new LinkedHashMap<String, RegisteredService>();

    public ServiceRegistry(Map<String, String> urls) {
        for (Map.Entry<String, String> url : urls.entrySet()) {
            _services.put(url.getKey(), new RegisteredService(url.getValue()));
        }
    }

    public String toString() {
        return "ServiceRegistry{" + _services.keySet() + "}";
    }

    public Map<String, RegisteredService> getAllServices() {
        return _services;
    }
}
