package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.impl.TransformationImpl;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.browse.BrowseMetadataInterface;
import com.ralnoro.services.information.metadata.Folder;
import com.ralnoro.services.information.metadata.ApplicationMetadata;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.IdentityMetadata;
import com.ralnoro.services.information.metadata.Metadata;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.OMRServerComponent;
import com.ralnoro.services.information.metadata.OMRTCPIPConnection;
import com.ralnoro.services.information.metadata.PropertyInterface;
import com.ralnoro.services.information.metadata.SASLibrary;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the vendor metadata server: an in-memory repository, loaded from and saved (on
 * every change) to the XML file named by the setting metadata.repository (default
 * target/metadata-repository.xml), as seen by one signed-in user. Sign-in accepts the user named
 * by the setting metadata.user (default webanalyst), on this machine only. Objects of the public
 * types the file registers (<type publicType class>) come back as those plug-in classes.
 *
 * Keys: "id" or "id/Suffix" (Transformation, SASLibrary, Library, ClassifierMap, Tree, ...).
 * Queries: space-separated terms PublicType=T, Name="n", omi:Name="n", omi:Field=v, ext:name=v,
 * all of which must hold. URLs: SBIP://server/path/name(PublicType), and SBIP://server/path(Folder).
 * Searches: a Filter of a type with a name or a tree of property components, or an XMLSELECT
 * "Type[@Attr='v'][Association/Type[@Attr='v']]".
 *
 * Permissions: an identity (a person, or a group holding the person) granted or denied a
 * permission on an object or a folder above it; the nearest setting decides, and with none a
 * permission is granted.
 */
public class Repository implements OMIRepositoryInterface {
    private static final Map<String, Store> OPEN = new HashMap<String, Store>();
    private static final Pattern TERM = Pattern.compile("(\\S+?)=(\"[^\"]*\"|\\S+)");
    private static final Pattern URL = Pattern.compile("SBIP://([^/]*)(/.*)?/([^/]*)\\(([^)]*)\\)");
    private static final Pattern SELECT = Pattern.compile("search=\"([^\"]*)\"");
    private static final Pattern CONDITION = Pattern.compile("\\[\\s*(?:([A-Za-z]+)/([A-Za-z*]+)\\[)?\\s*@([A-Za-z]+)\\s*=\\s*'([^']*)'\\s*\\]?\\s*\\]");

    private final Store _store;
    private final String _user;

    private Repository(Store store, String user) {
        _store = store;
        _user = user;
    }

    /**
     * Signs in to the repository of this machine.
     */
    public static synchronized Repository connect(String host, String user, String password) throws ServiceException {
        try {
            if (!InetAddress.getByName(host).isLoopbackAddress()) {
                throw new ServiceException(null, "The metadata server runs on this machine only, not on " + host);
            }
            String allowed = System.getProperty("metadata.user", "webanalyst");
            if (!allowed.equals(user)) {
                throw new ServiceException(null, "The user " + user + " cannot sign in to the metadata server");
            }
            File file = new File(System.getProperty("metadata.repository", "target/metadata-repository.xml")).getAbsoluteFile();
            Store store = OPEN.get(file.getPath());
            if (store == null) {
                store = new Store(file);
                OPEN.put(file.getPath(), store);
            }
            return new Repository(store, user);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e, "The metadata server cannot be reached: " + e.getMessage());
        }
    }

    public String getServerName() {
        return _store.server;
    }

    /** @return the metadata server of this repository */
    public MetadataServerInterface getServer() {
        return new MetadataServer(this);
    }

    /** @return the signed-in user */
    public String getUser() {
        return _user;
    }

    // ------------------------------------------------------------------ finding

    /**
     * @return the object of an id or key, or null
     */
    public RepositoryObject get(String key) {
        int slash = key.indexOf('/');
        return _store.objects.get(slash == -1 ? key : key.substring(0, slash));
    }

    /**
     * @return the objects a key, a URL or a query names
     */
    public List<RepositoryObject> find(String keyOrQuery) {
        List<RepositoryObject> found = new ArrayList<RepositoryObject>();
        String q = keyOrQuery.trim();
        Matcher url = URL.matcher(q);
        if (url.matches()) {
            String path = url.group(2) == null ? "" : url.group(2);
            String type = url.group(4);
            for (RepositoryObject o : _store.objects.values()) {
                boolean typed = type.equals("Folder") ? o.getType().equals("Tree") : type.equalsIgnoreCase(o.getPublicType());
                if (typed && o.getName().equals(url.group(3)) && path(o).equals(path)) {
                    found.add(o);
                }
            }
        } else if (q.indexOf('=') > 0) {
            Matcher term = TERM.matcher(q);
            Map<String, String> terms = new LinkedHashMap<String, String>();
            while (term.find()) {
                String value = term.group(2);
                terms.put(term.group(1).replaceFirst("^omi:", ""), value.startsWith("\"") ? value.substring(1, value.length() - 1) : value);
            }
            for (RepositoryObject o : _store.objects.values()) {
                if (matches(o, terms)) {
                    found.add(o);
                }
            }
        } else if (get(q) != null) {
            found.add(get(q));
        }
        return found;
    }

    private boolean matches(RepositoryObject o, Map<String, String> terms) {
        for (Map.Entry<String, String> term : terms.entrySet()) {
            if (!term.getValue().equals(attribute(o, term.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /** @return an attribute of the object: PublicType, Name, Desc, Id, ext:name, or a field */
    private String attribute(RepositoryObject o, String name) {
        if (name.equals("PublicType")) {
            return o.getPublicType();
        } else if (name.equals("Name")) {
            return o.getName();
        } else if (name.equals("Desc")) {
            return o.getDesc();
        } else if (name.equals("Id")) {
            return o.getId();
        } else if (name.startsWith("ext:")) {
            return o.extension(name.substring(4));
        }
        return o.getFields().get(name);
    }

    /**
     * @return the objects of the filter's repository type (any for "*" or none) that match its name
     *         or its component tree or its XMLSELECT; a Property comes back as its value, a
     *         ServerComponent with the TCP/IP connection of its fields Host and Port, any other
     *         object as metadata
     */
    public List search(Filter filter) throws ServiceException {
        List<Object> found = new ArrayList<Object>();
        Matcher select = filter.getSearchString() == null ? null : SELECT.matcher(filter.getSearchString());
        String xmlSelect = select != null && select.find() ? select.group(1).replace("&apos;", "'").replace("&amp;", "&")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"") : null;
        String type = filter.getType();
        if (xmlSelect != null && xmlSelect.startsWith("@")) {
            xmlSelect = "[" + xmlSelect + "]";
        }
        if (xmlSelect != null && xmlSelect.matches("[A-Za-z*]+\\[.*")) {
            type = xmlSelect.substring(0, xmlSelect.indexOf('['));
        }
        for (final RepositoryObject o : new ArrayList<RepositoryObject>(_store.objects.values())) {
            if ((type == null || type.equals("*") || o.getType().equals(type))
                    && (filter.getName() == null || o.getName().equals(filter.getName()))
                    && (filter.getFilterComponent() == null || filter.getFilterComponent().matches(this, o))
                    && (xmlSelect == null || selects(xmlSelect, o))) {
                found.add(view(o));
            }
        }
        return found;
    }

    boolean compare(RepositoryObject o, String property, int relation, String value) {
        String have = attribute(o, property);
        if (have == null || value == null) {
            return have == value;
        }
        switch (relation) {
            case 1: return have.contains(value);
            case 2: return have.startsWith(value);
            default: return have.equals(value);
        }
    }

    private boolean selects(String xmlSelect, RepositoryObject o) {
        Matcher condition = CONDITION.matcher(xmlSelect);
        while (condition.find()) {
            String association = condition.group(1);
            String attribute = condition.group(3);
            String value = condition.group(4);
            if (association == null) {
                if (!value.equals(attribute(o, attribute))) {
                    return false;
                }
            } else {
                boolean any = false;
                List<RepositoryObject> associated = new ArrayList<RepositoryObject>();
                if (association.equals("IdentityGroups")) {
                    for (RepositoryObject group : _store.objects.values()) {
                        if (group.getType().equals("IdentityGroup") && group.associated("Members").contains(o)) {
                            associated.add(group);
                        }
                    }
                } else {
                    associated = o.associated(association);
                }
                for (RepositoryObject a : associated) {
                    any |= (condition.group(2).equals("*") || a.getType().equals(condition.group(2))) && value.equals(attribute(a, attribute));
                }
                if (!any) {
                    return false;
                }
            }
        }
        return true;
    }

    private Object view(final RepositoryObject o) throws ServiceException {
        if (o.getType().equals("Property")) {
            return new PropertyInterface() {
                public String getValue() {
                    return o.getValue();
                }

                public void setValue(String value) {
                    o.setValue(value);
                }

                public void update() throws ServiceException {
                    save();
                }
            };
        } else if (o.getType().equals("ServerComponent")) {
            return new OMRServerComponent() {
                public List getSourceConnections() {
                    return Collections.singletonList(new OMRTCPIPConnection() {
                        public String getHost() {
                            return o.getFields().get("Host");
                        }

                        public int getPort() {
                            return Integer.parseInt(o.getFields().get("Port"));
                        }
                    });
                }
            };
        }
        return wrap(o);
    }

    /**
     * @return the folder path of the object, "/a/b", or "" at the root
     */
    public String path(RepositoryObject o) {
        RepositoryObject folder = _store.objects.get(o.getFolder());
        return folder == null ? "" : path(folder) + "/" + folder.getName();
    }

    /**
     * @return "SBIP://server/path/name(PublicType)"
     */
    public String url(RepositoryObject o) {
        return "SBIP://" + _store.server + path(o) + "/" + o.getName() + "(" + o.getPublicType() + ")";
    }

    /**
     * @return the folder (Tree) of a path "/a/b", or null
     */
    public RepositoryObject folder(String path) {
        RepositoryObject folder = null;
        for (String name : path.split("/")) {
            if (name.length() == 0) {
                continue;
            }
            RepositoryObject next = null;
            for (RepositoryObject o : children(folder == null ? "" : folder.getId())) {
                if (o.getType().equals("Tree") && o.getName().equals(name)) {
                    next = o;
                }
            }
            if (next == null) {
                return null;
            }
            folder = next;
        }
        return folder;
    }

    /**
     * @return the objects directly in a folder ("" for the root)
     */
    public List<RepositoryObject> children(String folderId) {
        List<RepositoryObject> children = new ArrayList<RepositoryObject>();
        for (RepositoryObject o : _store.objects.values()) {
            if (o.getFolder().equals(folderId)) {
                children.add(o);
            }
        }
        return children;
    }

    /**
     * @return true when the signed-in user holds the permission on the object
     */
    public boolean isAuthorized(RepositoryObject o, String permission) {
        List<String> identities = identities(_user);
        for (RepositoryObject at = o; at != null; at = _store.objects.get(at.getFolder())) {
            Boolean decided = null;
            for (String identity : identities) {
                Map<String, Boolean> set = at.getPermissions().get(identity);
                Boolean granted = set == null ? null : set.get(permission);
                if (granted != null) {
                    decided = decided == null ? granted : decided && granted;
                }
            }
            if (decided != null) {
                return decided;
            }
        }
        return true;
    }

    /** @return the person's name and the names of the groups that hold it, directly or not */
    public List<String> identities(String person) {
        List<String> names = new ArrayList<String>();
        names.add(person);
        for (int i = 0; i < names.size(); i++) {
            for (RepositoryObject group : _store.objects.values()) {
                if (group.getType().equals("IdentityGroup") && !names.contains(group.getName())) {
                    for (RepositoryObject member : group.associated("Members")) {
                        if (member.getName().equals(names.get(i))) {
                            names.add(group.getName());
                            break;
                        }
                    }
                }
            }
        }
        return names;
    }

    /** @return the person or group of that name, or null */
    public IdentityInterface identity(String name) {
        for (RepositoryObject o : _store.objects.values()) {
            if ((o.getType().equals("Person") || o.getType().equals("IdentityGroup")) && o.getName().equals(name)) {
                try {
                    return (IdentityInterface) wrap(o);
                } catch (ServiceException e) {
                    return null;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ changing

    /**
     * Makes an object of a repository type. Extensions and properties belong to the object they are
     * added to; every other object is kept in the repository.
     */
    public Object createMetadata(String name, String type) {
        String id = _store.id + "." + String.format("WA%06d", ++_store.next);
        RepositoryObject o = type.equals("Transformation") ? new TransformationImpl(_store, id, name) : new RepositoryObject(_store, id, type, name);
        if (!type.equals("Extension") && !type.equals("Property")) {
            _store.objects.put(id, o);
        }
        return o;
    }

    /**
     * Makes an object and hands it out as metadata.
     */
    public MetadataInterface newMetadata(Object parent, String name, String type) throws ServiceException {
        return wrap((RepositoryObject) createMetadata(name, type));
    }

    /**
     * Removes the object and everything in it.
     */
    public void delete(RepositoryObject o) throws ServiceException {
        _store.remove(o);
        save();
    }

    /**
     * @return a copy of the object, under a new id and name, in the folder
     */
    public RepositoryObject copy(RepositoryObject o, RepositoryObject folder, String name) throws ServiceException {
        RepositoryObject copy = (RepositoryObject) createMetadata(name, o.getType());
        copy.setPublicType(o.getPublicType());
        copy.setDesc(o.getDesc());
        copy.setFolder(folder == null ? "" : folder.getId());
        copy.getFields().putAll(o.getFields());
        for (Map.Entry<String, List<RepositoryObject>> association : o.associations().entrySet()) {
            if (association.getKey().equals("Extensions") || association.getKey().equals("Properties")) {
                for (RepositoryObject value : association.getValue()) {
                    RepositoryObject v = new RepositoryObject(_store, null, value.getType(), value.getName());
                    v.setValue(value.getValue());
                    copy.associated(association.getKey()).add(v);
                }
            }
        }
        copy.getAttributes().putAll(o.getAttributes());
        copy.getRoles().addAll(o.getRoles());
        copy.setContent(o.getContent(), o.getMimeType());
        save();
        return copy;
    }

    /**
     * @return the object as the platform hands it out: a registered plug-in, a folder, a library,
     *         or plain metadata
     */
    public MetadataInterface wrap(RepositoryObject o) throws ServiceException {
        try {
            Metadata metadata;
            String plugin = _store.types.get(o.getPublicType());
            if (plugin != null && o instanceof TransformationImpl) {
                metadata = (Metadata) Class.forName(plugin).getConstructor(TransformationImpl.class).newInstance(o);
            } else if (o.getType().equals("Tree")) {
                metadata = new Folder(o);
            } else if (o.getType().equals("SASLibrary")) {
                metadata = new SASLibrary(o);
            } else if (o.getType().equals("Person")) {
                metadata = new IdentityMetadata.Person(o);
            } else if (o.getType().equals("IdentityGroup")) {
                metadata = new IdentityMetadata.Group(o);
            } else if (o.getType().equals("SoftwareComponent")) {
                metadata = new ApplicationMetadata.SoftwareComponent(o);
            } else if (o.getType().equals("ClassifierMap")) {
                metadata = new ApplicationMetadata.StoredProcess(o);
            } else if (o.getType().equals("AccessControlTemplate")) {
                metadata = new IdentityMetadata.Template(o);
            } else {
                metadata = new Metadata(o);
            }
            metadata.setRepository(this);
            return metadata;
        } catch (Exception e) {
            throw new ServiceException(e, "The type " + o.getPublicType() + " cannot be loaded: " + e);
        }
    }

    public BrowseMetadataInterface browseFetch(String entityKey, Object options) {
        final RepositoryObject o = get(entityKey);
        return new BrowseMetadataInterface() {
            public String getSmartType() {
                return o.getPublicType();
            }
        };
    }

    public Object fetch(String key) throws ServiceException {
        RepositoryObject o = get(key);
        return o == null ? null : wrap(o);
    }

    public Object fetch(String key, boolean refresh) throws ServiceException {
        return fetch(key);
    }

    /** @return the folder of that name at the top of the folder tree, or null */
    public FolderInterface getRootFolder(String name) throws ServiceException {
        RepositoryObject folder = folder("/" + name);
        return folder == null ? null : (FolderInterface) wrap(folder);
    }

    public List getRootFolders() throws ServiceException {
        List<Object> roots = new ArrayList<Object>();
        for (RepositoryObject o : children("")) {
            if (o.getType().equals("Tree")) {
                roots.add(wrap(o));
            }
        }
        return roots;
    }

    /** Writes the repository to its file. */
    public void save() throws ServiceException {
        _store.save();
    }

    public String toString() {
        return "Repository{" + _store.file.getName() + ", user " + _user + "}";
    }

    /**
     * The repository's objects, shared by every signed-in user, and its file.
     */
    public static class Store {
        final File file;
        String id = "A5WA0001";
        String server = "localhost";
        int next;
        final Map<String, String> types = new LinkedHashMap<String, String>();
        final Map<String, RepositoryObject> objects = new LinkedHashMap<String, RepositoryObject>();

        Store(File file) throws Exception {
            this.file = file;
            if (file.exists()) {
                load();
            }
        }

        /** Removes an object, what it holds and what is in it, and every association to it. */
        synchronized void remove(RepositoryObject o) {
            if (o.getId() != null && objects.remove(o.getId()) == null) {
                return;
            }
            for (RepositoryObject child : new ArrayList<RepositoryObject>(objects.values())) {
                if (child.getFolder().equals(o.getId())) {
                    remove(child);
                }
            }
            for (String owned : new String[] { "Notes", "CustomAssociations" }) {
                for (RepositoryObject part : new ArrayList<RepositoryObject>(o.associated(owned))) {
                    remove(part);
                }
            }
            for (RepositoryObject other : objects.values()) {
                for (List<RepositoryObject> list : other.associations().values()) {
                    list.remove(o);
                }
            }
        }

        private void load() throws Exception {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            id = root.getAttribute("id");
            server = root.getAttribute("server");
            Map<RepositoryObject, Element> pending = new LinkedHashMap<RepositoryObject, Element>();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) {
                    continue;
                }
                Element e = (Element) n;
                if (e.getTagName().equals("type")) {
                    types.put(e.getAttribute("publicType"), e.getAttribute("class"));
                } else if (e.getTagName().equals("object")) {
                    String oid = e.getAttribute("id");
                    String type = e.getAttribute("type");
                    RepositoryObject o = type.equals("Transformation") ? new TransformationImpl(this, oid, e.getAttribute("name"))
                            : new RepositoryObject(this, oid, type, e.getAttribute("name"));
                    o.setPublicType(e.getAttribute("publicType"));
                    o.setFolder(e.getAttribute("folder"));
                    o.setDesc(e.getAttribute("desc"));
                    objects.put(oid, o);
                    pending.put(o, e);
                    Matcher serial = Pattern.compile("\\.WA(\\d+)$").matcher(oid);
                    if (serial.find()) {
                        next = Math.max(next, Integer.parseInt(serial.group(1)));
                    }
                }
            }
            for (Map.Entry<RepositoryObject, Element> p : pending.entrySet()) {
                RepositoryObject o = p.getKey();
                for (Node c = p.getValue().getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (!(c instanceof Element)) {
                        continue;
                    }
                    Element part = (Element) c;
                    String name = part.getAttribute("name");
                    String text = part.getTextContent();
                    String tag = part.getTagName();
                    if (tag.equals("field")) {
                        o.getFields().put(name, text);
                    } else if (tag.equals("extension") || tag.equals("property")) {
                        RepositoryObject value = new RepositoryObject(this, null, tag.equals("extension") ? "Extension" : "Property", name);
                        value.setValue(text);
                        o.associated(tag.equals("extension") ? "Extensions" : "Properties").add(value);
                    } else if (tag.equals("association")) {
                        for (String ref : text.trim().split("\\s+")) {
                            if (objects.containsKey(ref)) {
                                o.associated(name).add(objects.get(ref));
                            }
                        }
                    } else if (tag.equals("permission")) {
                        Map<String, Boolean> set = o.getPermissions().get(part.getAttribute("identity"));
                        if (set == null) {
                            set = new LinkedHashMap<String, Boolean>();
                            o.getPermissions().put(part.getAttribute("identity"), set);
                        }
                        set.put(name, Boolean.valueOf(part.getAttribute("granted")));
                    } else if (tag.equals("attribute")) {
                        o.getAttributes().put(name, text);
                    } else if (tag.equals("role")) {
                        o.getRoles().add(text);
                    } else if (tag.equals("content")) {
                        o.setContent(text, part.getAttribute("mime"));
                    }
                }
            }
        }

        synchronized void save() throws ServiceException {
            try {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element root = (Element) document.appendChild(document.createElement("repository"));
                root.setAttribute("id", id);
                root.setAttribute("server", server);
                for (Map.Entry<String, String> type : types.entrySet()) {
                    Element e = (Element) root.appendChild(document.createElement("type"));
                    e.setAttribute("publicType", type.getKey());
                    e.setAttribute("class", type.getValue());
                }
                for (RepositoryObject o : objects.values()) {
                    Element e = (Element) root.appendChild(document.createElement("object"));
                    e.setAttribute("id", o.getId());
                    e.setAttribute("type", o.getType());
                    e.setAttribute("publicType", o.getPublicType() == null ? "" : o.getPublicType());
                    e.setAttribute("name", o.getName());
                    e.setAttribute("folder", o.getFolder());
                    if (o.getDesc().length() > 0) {
                        e.setAttribute("desc", o.getDesc());
                    }
                    write(e, "field", o.getFields());
                    for (Map.Entry<String, List<RepositoryObject>> association : o.associations().entrySet()) {
                        boolean inline = association.getKey().equals("Extensions") || association.getKey().equals("Properties");
                        StringBuilder refs = new StringBuilder();
                        for (RepositoryObject a : association.getValue()) {
                            if (inline) {
                                Element v = (Element) e.appendChild(document.createElement(a.getType().toLowerCase()));
                                v.setAttribute("name", a.getName());
                                v.setTextContent(a.getValue());
                            } else if (objects.containsKey(a.getId())) {
                                refs.append(refs.length() > 0 ? " " : "").append(a.getId());
                            }
                        }
                        if (refs.length() > 0) {
                            Element a = (Element) e.appendChild(document.createElement("association"));
                            a.setAttribute("name", association.getKey());
                            a.setTextContent(refs.toString());
                        }
                    }
                    for (Map.Entry<String, Map<String, Boolean>> identity : o.getPermissions().entrySet()) {
                        for (Map.Entry<String, Boolean> permission : identity.getValue().entrySet()) {
                            Element p = (Element) e.appendChild(document.createElement("permission"));
                            p.setAttribute("identity", identity.getKey());
                            p.setAttribute("name", permission.getKey());
                            p.setAttribute("granted", permission.getValue().toString());
                        }
                    }
                    write(e, "attribute", o.getAttributes());
                    for (String role : o.getRoles()) {
                        e.appendChild(document.createElement("role")).setTextContent(role);
                    }
                    if (o.getContent() != null) {
                        Element content = (Element) e.appendChild(document.createElement("content"));
                        content.setAttribute("mime", o.getMimeType());
                        content.setTextContent(o.getContent());
                    }
                }
                file.getParentFile().mkdirs();
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.transform(new DOMSource(document), new StreamResult(file));
            } catch (Exception e) {
                throw new ServiceException(e, "The metadata repository cannot be saved: " + e.getMessage());
            }
        }

        private void write(Element parent, String tag, Map<String, String> values) {
            for (Map.Entry<String, String> value : values.entrySet()) {
                Element e = (Element) parent.appendChild(parent.getOwnerDocument().createElement(tag));
                e.setAttribute("name", value.getKey());
                e.setTextContent(value.getValue());
            }
        }
    }
}
