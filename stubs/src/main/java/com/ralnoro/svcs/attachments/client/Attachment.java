package com.ralnoro.svcs.attachments.client;

import com.ralnoro.svcs.dav.client.ContentDTO;

import java.io.Serializable;
import java.util.Date;

/**
 * Stand-in for the vendor platform: an attachment of an object (its type and id), kept at a url of
 * the content server with its content item.
 */
public class Attachment implements Serializable {
    private static final long serialVersionUID = 1L;
    private long _id;
    private String _name;
    private String _description;
    private String _objectId;
    private long _objectType;
    private String _type;
    private String _docType;
    private String _url;
    private String _creator;
    private Date _createdOn;
    private ContentDTO _contentItem = new ContentDTO();

    public Attachment() {
    }

    public Attachment(String name, String objectId, long objectType, String url) {
        _name = name;
        _objectId = objectId;
        _objectType = objectType;
        _url = url;
    }

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public String getObjectId() {
        return _objectId;
    }

    public void setObjectId(String objectId) {
        _objectId = objectId;
    }

    public long getObjectType() {
        return _objectType;
    }

    public void setObjectType(long objectType) {
        _objectType = objectType;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public String getDocType() {
        return _docType;
    }

    public void setDocType(String docType) {
        _docType = docType;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = url;
    }

    public String getCreator() {
        return _creator;
    }

    public void setCreator(String creator) {
        _creator = creator;
    }

    public Date getCreatedOn() {
        return _createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        _createdOn = createdOn;
    }

    public ContentDTO getContentItem() {
        return _contentItem;
    }

    public void setContentItem(ContentDTO contentItem) {
        _contentItem = contentItem;
    }
}
