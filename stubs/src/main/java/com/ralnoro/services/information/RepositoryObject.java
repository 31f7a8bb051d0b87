package com.ralnoro.services.information;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor metadata server: one object of the repository. Its type is the
 * repository type (Transformation, Tree, SASLibrary, ClassifierMap, ...), its public type what
 * users see (WebMart, Folder, Library, StoredProcess, ...).
 */
public class RepositoryObject {
    private final String _id;
    private final String _type;
    private String _publicType;
    private String _name;
    private String _folder = "";
    private final Map<String, String> _fields = new LinkedHashMap<String, String>();
    private final Map<String, String> _extensions = new LinkedHashMap<String, String>();
    private final Map<String, String> _properties = new LinkedHashMap<String, String>();
    private final Map<String, String> _attributes = new LinkedHashMap<String, String>();
    private final List<String> _roles = new ArrayList<String>();
    private String _content;
    private String _mimeType;

    public RepositoryObject(String id, String type, String name) {
        _id = id;
        _type = type;
        _name = name;
    }

    public String getId() {
        return _id;
    }

    public String getType() {
        return _type;
    }

    public String getPublicType() {
        return _publicType;
    }

    public void setPublicType(String publicType) {
        _publicType = publicType;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    /** @return the id of the folder (Tree) holding the object, "" at the root */
    public String getFolder() {
        return _folder;
    }

    public void setFolder(String folder) {
        _folder = folder == null ? "" : folder;
    }

    public Map<String, String> getFields() {
        return _fields;
    }

    public Map<String, String> getExtensions() {
        return _extensions;
    }

    public Map<String, String> getProperties() {
        return _properties;
    }

    public Map<String, String> getAttributes() {
        return _attributes;
    }

    public List<String> getRoles() {
        return _roles;
    }

    public String getContent() {
        return _content;
    }

    public String getMimeType() {
        return _mimeType;
    }

    public void setContent(String content, String mimeType) {
        _content = content;
        _mimeType = mimeType;
    }

    /** @return the id and the repository type, "reposId.objectId/Type" */
    public String getKey() {
        return _id + "/" + _type;
    }
}
