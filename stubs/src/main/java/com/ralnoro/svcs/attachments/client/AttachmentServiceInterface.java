package com.ralnoro.svcs.attachments.client;

import java.util.List;

/**
 * Stand-in for the vendor platform: the attachment service.
 */
public interface AttachmentServiceInterface {

    /** @return the id of the stored attachment */
    public long create(Attachment attachment) throws Exception;

    /** @return the attachments of an object */
    public List<Attachment> find(long objectType, String objectId);

    /** @return the attachment of that id, or null */
    public Attachment getById(long id);

    /** @return the attachment of that id as it is stored now, or null */
    public Attachment getByIdForceRefresh(long id);

    public void delete(long id) throws Exception;
}
