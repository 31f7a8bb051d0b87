package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.impl.TransformationImpl;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.browse.BrowseMetadataInterface;
import com.ralnoro.services.information.metadata.Folder;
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
 * target/metadata-repository.xml). Sign-in accepts the user named by the setting metadata.user
 * (default webanalyst), on this machine only. Objects of the public types the file registers
 * (<type publicType class>) come back as those plug-in classes.
 *
 * Keys: "id" or "id/Suffix" (Transformation, SASLibrary, Library, ClassifierMap, Tree, ...).
 * Queries: space-separated terms PublicType=T, Name="n", omi:Name="n", omi:Field=v, ext:name=v,
 * all of which must hold. URLs: SBIP://server/path/name(PublicType), and SBIP://server/path(Folder).
 */
public class Repository implements OMIRepositoryInterface {
    private static final Map<String, Repository> OPEN = new HashMap<String, Repository>();
    private static final Pattern TERM = Pattern.compile("(\\S+?)=(\"[^\"]*\"|\\S+)");
    private static final Pattern URL = Pattern.compile("SBIP://([^/]*)(/.*)?/([^/]*)\\(([^)]*)\\)");

    private final File _file;
    private String _id = "A5WA0001";
    private String _server = "localhost";
    private int _next;
    private final Map<String, String> _types = new LinkedHashMap<String, String>();
    private final Map<String, RepositoryObject> _objects = new LinkedHashMap<String, RepositoryObject>();

    private Repository(File file) throws Exception {
        _file = file;
        if (file.exists()) {
            load();
        }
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
            Repository repository = OPEN.get(file.getPath());
            if (repository == null) {
                repository = new Repository(file);
                OPEN.put(file.getPath(), repository);
            }
            return repository;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e, "The metadata server cannot be reached: " + e.getMessage());
        }
    }

    public String getServerName() {
        return _server;
    }

    // ------------------------------------------------------------------ finding

    /**
     * @return the object of an id or key, or null
     */
    public RepositoryObject get(String key) {
        int slash = key.indexOf('/');
        return _objects.get(slash == -1 ? key : key.substring(0, slash));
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
            for (RepositoryObject o : _objects.values()) {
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
            for (RepositoryObject o : _objects.values()) {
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
            String name = term.getKey();
            String have;
            if (name.equals("PublicType")) {
                have = o.getPublicType();
            } else if (name.equals("Name")) {
                have = o.getName();
            } else if (name.startsWith("ext:")) {
                have = o.getExtensions().get(name.substring(4));
            } else {
                have = o.getFields().get(name);
            }
            if (!term.getValue().equals(have)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the folder path of the object, "/a/b", or "" at the root
     */
    public String path(RepositoryObject o) {
        RepositoryObject folder = _objects.get(o.getFolder());
        return folder == null ? "" : path(folder) + "/" + folder.getName();
    }

    /**
     * @return "SBIP://server/path/name(PublicType)"
     */
    public String url(RepositoryObject o) {
        return "SBIP://" + _server + path(o) + "/" + o.getName() + "(" + o.getPublicType() + ")";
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
        for (RepositoryObject o : _objects.values()) {
            if (o.getFolder().equals(folderId)) {
                children.add(o);
            }
        }
        return children;
    }

    // ------------------------------------------------------------------ changing

    public Object createMetadata(String name, String type) throws ServiceException {
        String id = _id + "." + String.format("WA%06d", ++_next);
        RepositoryObject o = type.equals("Transformation") ? new TransformationImpl(id, name) : new RepositoryObject(id, type, name);
        _objects.put(id, o);
        return o;
    }

    /**
     * Removes the object and everything in it.
     */
    public void delete(RepositoryObject o) throws ServiceException {
        for (RepositoryObject child : children(o.getId())) {
            delete(child);
        }
        _objects.remove(o.getId());
        save();
    }

    /**
     * @return a copy of the object, under a new id and name, in the folder
     */
    public RepositoryObject copy(RepositoryObject o, RepositoryObject folder, String name) throws ServiceException {
        RepositoryObject copy = (RepositoryObject) createMetadata(name, o.getType());
        copy.setPublicType(o.getPublicType());
        copy.setFolder(folder == null ? "" : folder.getId());
        copy.getFields().putAll(o.getFields());
        copy.getExtensions().putAll(o.getExtensions());
        copy.getProperties().putAll(o.getProperties());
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
            String plugin = _types.get(o.getPublicType());
            if (plugin != null && o instanceof TransformationImpl) {
                metadata = (Metadata) Class.forName(plugin).getConstructor(TransformationImpl.class).newInstance(o);
            } else if (o.getType().equals("Tree")) {
                metadata = new Folder(o);
            } else if (o.getType().equals("SASLibrary")) {
                metadata = new SASLibrary(o);
            } else {
                metadata = new Metadata(o);
            }
            metadata.setRepository(this);
            return metadata;
        } catch (Exception e) {
            throw new ServiceException(e, "The type " + o.getPublicType() + " cannot be loaded: " + e);
        }
    }

    /**
     * @return the objects of the filter's repository type and name: a Property as its value, a
     *         ServerComponent with the TCP/IP connection of its fields Host and Port
     */
    public List search(Filter filter) throws ServiceException {
        List<Object> found = new ArrayList<Object>();
        for (final RepositoryObject o : _objects.values()) {
            if (o.getType().equals(filter.getType()) && (filter.getName() == null || o.getName().equals(filter.getName()))) {
                if (o.getType().equals("Property")) {
                    found.add(new PropertyInterface() {
                        public String getValue() {
                            return o.getFields().get("Value");
                        }

                        public void setValue(String value) {
                            o.getFields().put("Value", value);
                        }

                        public void update() throws ServiceException {
                            save();
                        }
                    });
                } else if (o.getType().equals("ServerComponent")) {
                    found.add(new OMRServerComponent() {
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
                    });
                } else {
                    found.add(wrap(o));
                }
            }
        }
        return found;
    }

    public BrowseMetadataInterface browseFetch(String entityKey, Object options) {
        final RepositoryObject o = get(entityKey);
        return new BrowseMetadataInterface() {
            public String getSmartType() {
                return o.getPublicType();
            }
        };
    }

    // ------------------------------------------------------------------ the file

    private void load() throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(_file).getDocumentElement();
        _id = root.getAttribute("id");
        _server = root.getAttribute("server");
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            if (e.getTagName().equals("type")) {
                _types.put(e.getAttribute("publicType"), e.getAttribute("class"));
            } else if (e.getTagName().equals("object")) {
                String id = e.getAttribute("id");
                String type = e.getAttribute("type");
                RepositoryObject o = type.equals("Transformation") ? new TransformationImpl(id, e.getAttribute("name"))
                        : new RepositoryObject(id, type, e.getAttribute("name"));
                o.setPublicType(e.getAttribute("publicType"));
                o.setFolder(e.getAttribute("folder"));
                for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c instanceof Element) {
                        Element part = (Element) c;
                        String name = part.getAttribute("name");
                        String text = part.getTextContent();
                        String tag = part.getTagName();
                        if (tag.equals("field")) {
                            o.getFields().put(name, text);
                        } else if (tag.equals("extension")) {
                            o.getExtensions().put(name, text);
                        } else if (tag.equals("property")) {
                            o.getProperties().put(name, text);
                        } else if (tag.equals("attribute")) {
                            o.getAttributes().put(name, text);
                        } else if (tag.equals("role")) {
                            o.getRoles().add(text);
                        } else if (tag.equals("content")) {
                            o.setContent(text, part.getAttribute("mime"));
                        }
                    }
                }
                _objects.put(id, o);
                Matcher serial = Pattern.compile("\\.WA(\\d+)$").matcher(id);
                if (serial.find()) {
                    _next = Math.max(_next, Integer.parseInt(serial.group(1)));
                }
            }
        }
    }

    /**
     * Writes the repository to its file.
     */
    public synchronized void save() throws ServiceException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = (Element) document.appendChild(document.createElement("repository"));
            root.setAttribute("id", _id);
            root.setAttribute("server", _server);
            for (Map.Entry<String, String> type : _types.entrySet()) {
                Element e = (Element) root.appendChild(document.createElement("type"));
                e.setAttribute("publicType", type.getKey());
                e.setAttribute("class", type.getValue());
            }
            for (RepositoryObject o : _objects.values()) {
                Element e = (Element) root.appendChild(document.createElement("object"));
                e.setAttribute("id", o.getId());
                e.setAttribute("type", o.getType());
                e.setAttribute("publicType", o.getPublicType() == null ? "" : o.getPublicType());
                e.setAttribute("name", o.getName());
                e.setAttribute("folder", o.getFolder());
                write(e, "field", o.getFields());
                write(e, "extension", o.getExtensions());
                write(e, "property", o.getProperties());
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
            _file.getParentFile().mkdirs();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(_file));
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
