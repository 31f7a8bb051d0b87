package com.ralnoro.services.information;

import com.ralnoro.services.information.browse.BrowseMetadataInterface;

import java.io.File;

/**
 * Stand-in for the vendor WebDAV content server: the repository is a folder on disk.
 */
public class DavRepository implements RepositoryInterface {
    private final File _root;

    public DavRepository(File root) {
        _root = root;
        _root.mkdirs();
    }

    public BrowseMetadataInterface browseFetch(String entityKey, Object options) {
        return null;
    }

    public String toString() {
        return "DavRepository{" + _root + "}";
    }
}
