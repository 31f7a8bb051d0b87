package com.ralnoro.ci.webanalytics.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The outcome of an action: a code (0 for success), a message, an id naming the action, and tags,
 * name and value pairs that say what was done (for example created, updated or deleted, each
 * "type:name"). Its XML form is <status id code message ...> with one <name>value</name> child
 * per tag.
 */
public class Status {
    private int _code;
    private String _message = "";
    private final Map<String, String> _attributes = new LinkedHashMap<String, String>();
    /**
     * This holds only the tags. The id, code and message go on a copy in toXml, so this document
     * never gains attributes.
     */
    private final Document _tags;

    public Status() {
        _tags = new Dom().create("status");
    }

    public Status(String id) {
        this();
        setId(id);
    }

    public Status(int code, String message) {
        this();
        setCode(code);
        setMessage(message);
    }

    public int getCode() {
        return _code;
    }

    public void setCode(int code) {
        _code = code;
    }

    public void setMessage(String message) {
        _message = message == null ? "" : message;
    }

    public void setId(String id) {
        setAttribute("id", id);
    }

    public void setAttribute(String name, String value) {
        _attributes.put(name, value);
    }

    public void addTag(String name, String value) {
        new Dom().addElement(_tags.getDocumentElement(), name, value);
    }

    /**
     * Takes over the other status's tags; a failure there makes this status fail too.
     */
    public void addValues(Status other) {
        for (Node n = other._tags.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            // importNode is needed because nodes of another document cannot be appended directly.
            // Only the tags come over, not the other's id.
            _tags.getDocumentElement().appendChild(_tags.importNode(n, true));
        }
        takeFailure(other);
    }

    /**
     * Keeps the other status whole, as a child of this one; a failure there makes this status fail
     * too.
     */
    public void addUpdates(Status other) {
        // The nested <status> carries the other's id, code and message.
        _tags.getDocumentElement().appendChild(_tags.importNode(other.toXml().getDocumentElement(), true));
        takeFailure(other);
    }

    private void takeFailure(Status other) {
        // The first failure wins: a later one changes neither the code nor the message.
        if (_code == 0 && other._code != 0) {
            _code = other._code;
            _message = other._message;
        }
    }

    public Document toXml() {
        // Cloning lets toXml be called any number of times without attributes building up.
        Document document = (Document) _tags.cloneNode(true);
        Element root = document.getDocumentElement();
        for (Map.Entry<String, String> attribute : _attributes.entrySet()) {
            root.setAttribute(attribute.getKey(), attribute.getValue() == null ? "" : attribute.getValue());
        }
        // These are set after the named attributes, so an attribute called "code" or "message" is
        // overwritten.
        root.setAttribute("code", Integer.toString(_code));
        root.setAttribute("message", _message);
        return document;
    }

    /**
     * @return the XML form as text
     */
    public String toString() {
        return new Dom().nodestring(toXml().getDocumentElement(), false);
    }
}
