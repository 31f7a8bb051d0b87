package com.ralnoro.services.information;

import com.ralnoro.services.information.browse.BrowseMetadataInterface;
import com.ralnoro.services.information.metadata.FolderInterface;

import java.util.List;

/**
 * Stand-in for the vendor platform: a repository of the information service.
 */
public interface RepositoryInterface {
    public BrowseMetadataInterface browseFetch(String entityKey, Object options) throws Exception;

    public Object fetch(String key) throws Exception;

    public Object fetch(String key, boolean refresh) throws Exception;

    public FolderInterface getRootFolder(String name) throws Exception;

    public List getRootFolders() throws Exception;
}
