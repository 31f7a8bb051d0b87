package com.ralnoro.services.information.metadata;

/**
 * Stand-in for the vendor platform: the path URL of a folder, SBIP://server/path(Folder).
 */
public class PathUrl {
    private final String _url;

    public PathUrl(String url) {
        _url = url;
    }

    public String toString() {
        return _url;
    }
}
