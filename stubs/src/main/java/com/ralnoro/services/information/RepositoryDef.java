package com.ralnoro.services.information;

/**
 * Stand-in for the vendor platform: how to reach a repository of the information service.
 */
public class RepositoryDef {
    private final String _host;
    private final String _port;
    private final String _base;
    private final String _domain;
    private final String _protocol;
    private final String _name;

    public RepositoryDef(String host, String port, String base, String domain, String protocol, String name) {
        _host = host;
        _port = port;
        _base = base;
        _domain = domain;
        _protocol = protocol;
        _name = name;
    }

    public String getHost() {
        return _host;
    }

    public String getPort() {
        return _port;
    }

    public String getBase() {
        return _base;
    }

    public String getDomain() {
        return _domain;
    }

    public String getName() {
        return _name;
    }

    public String toString() {
        return _name + " " + _protocol + "://" + _host + ":" + _port + "/" + _base;
    }
}
