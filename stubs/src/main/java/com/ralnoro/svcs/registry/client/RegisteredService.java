package com.ralnoro.svcs.registry.client;

/**
 * Stand-in for the vendor platform: a service in the registry, with its URL.
 */
public class RegisteredService {
    private final String _url;

    public RegisteredService(String url) {
        _url = url;
    }

    public String getUrl() {
        return _url;
    }
}
