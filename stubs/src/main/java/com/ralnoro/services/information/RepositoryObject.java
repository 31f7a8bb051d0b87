package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.CustomAssociation;
import com.ralnoro.metadata.remote.Extension;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.services.information.metadata.ExtensionInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor metadata server: one object of the repository. Its type is the
 * repository type (Transformation, Group, Tree, SASLibrary, ClassifierMap, TextStore, Person,
 * IdentityGroup, ...), its public type what users see (WebMart, Folder, Library, StoredProcess,
 * ...). It holds fields, associations to other objects (Notes, Extensions, Properties,
 * CustomAssociations, AssociatedObjects, Members, ResponsibleParties), permissions by identity,
 * and content.
 */
public class RepositoryObject implements Transformation, TextStore, Extension, CustomAssociation, ExtensionInterface {
    private final Repository.Store _store;
    private final String _id;
    private final String _type;
    private String _publicType;
    private String _name;
    private String _desc = "";
    private String _folder = "";
    private final Map<String, String> _fields = new LinkedHashMap<String, String>();
    private final Map<String, List<RepositoryObject>> _associations = new LinkedHashMap<String, List<RepositoryObject>>();
    private final Map<String, Map<String, Boolean>> _permissions = new LinkedHashMap<String, Map<String, Boolean>>();
    private final Map<String, String> _attributes = new LinkedHashMap<String, String>();
    private final List<String> _roles = new ArrayList<String>();
    private String _content;
    private String _mimeType;

    public RepositoryObject(Repository.Store store, String id, String type, String name) {
        _store = store;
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

    public String getCMetadataType() {
        return _type;
    }

    public String getPublicType() {
        return _publicType;
    }

    public void setPublicType(String publicType) {
        _publicType = publicType;
    }

    public void setUsageVersion(double usageVersion) {
        _fields.put("UsageVersion", Double.toString(usageVersion));
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getDesc() {
        return _desc;
    }

    public void setDesc(String desc) {
        _desc = desc == null ? "" : desc;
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

    /** @return the live list of an association */
    public List<RepositoryObject> associated(String association) {
        List<RepositoryObject> list = _associations.get(association);
        if (list == null) {
            list = new ArrayList<RepositoryObject>();
            _associations.put(association, list);
        }
        return list;
    }

    Map<String, List<RepositoryObject>> associations() {
        return _associations;
    }

    public List getNotes() {
        return associated("Notes");
    }

    public List getProperties() {
        return associated("Properties");
    }

    public List getExtensions() {
        return associated("Extensions");
    }

    public List getResponsibleParties() {
        return associated("ResponsibleParties");
    }

    public List getCustomAssociations() {
        return associated("CustomAssociations");
    }

    public List getAssociatedObjects() {
        return associated("AssociatedObjects");
    }

    /** @return the value of the extension of that name, or null */
    public String extension(String name) {
        for (RepositoryObject e : associated("Extensions")) {
            if (e.getName().equals(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** @return the value of the property of that name, or null */
    public String property(String name) {
        for (RepositoryObject p : associated("Properties")) {
            if (p.getName().equals(name)) {
                return p.getValue();
            }
        }
        return null;
    }

    /** Sets the value of the property of that name, adding the property when missing. */
    public void setPropertyValue(String name, String value) {
        for (RepositoryObject p : associated("Properties")) {
            if (p.getName().equals(name)) {
                p.setValue(value);
                return;
            }
        }
        RepositoryObject p = new RepositoryObject(_store, null, "Property", name);
        p.setValue(value);
        associated("Properties").add(p);
    }

    public String getValue() {
        return _fields.get("Value");
    }

    public void setValue(String value) {
        _fields.put("Value", value);
    }

    public String getStoredText() {
        return _fields.get("StoredText");
    }

    public void setStoredText(String text) {
        _fields.put("StoredText", text);
    }

    public void setTextRole(String role) {
        _fields.put("TextRole", role);
    }

    public void setTextType(String type) {
        _fields.put("TextType", type);
    }

    /** @return the permissions set on this object, by identity name: permission name to granted */
    public Map<String, Map<String, Boolean>> getPermissions() {
        return _permissions;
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

    /** Removes the object, and what it holds, from the repository. */
    public void delete() {
        _store.remove(this);
    }

    /** @return the id and the repository type, "reposId.objectId/Type" */
    public String getKey() {
        return _id + "/" + _type;
    }

    public String toString() {
        return _type + "{" + _name + "}";
    }
}
