package com.ralnoro.svcs.dav.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the vendor platform: a content item of the content server: its bytes, given as
 * bytes, a stream, a string or a serialized object, and where it is kept.
 */
public class ContentDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private ContentID _typedId;
    private String _subID;
    private String _type;
    private String _path;
    private String _fileName;
    private String _docType;
    private byte[] _contents;

    public ContentID getTypedId() {
        return _typedId;
    }

    public void setTypedId(ContentID id) {
        _typedId = id;
    }

    public String getSubID() {
        return _subID;
    }

    public void setSubID(String subID) {
        _subID = subID;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public String getPath() {
        return _path;
    }

    public void setPath(String path) {
        _path = path;
    }

    public String getFileName() {
        return _fileName;
    }

    public void setFileName(String fileName) {
        _fileName = fileName;
    }

    public String getDocType() {
        return _docType;
    }

    public void setDocType(String docType) {
        _docType = docType;
    }

    public byte[] getContents() {
        return _contents;
    }

    public void setContents(byte[] contents) {
        _contents = contents;
    }

    public void setContentsAsString(String value) {
        _contents = value.getBytes(StandardCharsets.UTF_8);
    }

    public void setContentsAsInputStream(InputStream in) {
        try {
            _contents = in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void setContentsAsSerializable(Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        _contents = bytes.toByteArray();
    }
}
