/*
 * Declares calls to create, find, get and remove attachments using the client Attachment type. It
 * also declares commit and rollback, which take an object id rather than an attachment.
 */
package com.ralnoro.ci.services.common.attachment;

import com.ralnoro.svcs.attachments.client.Attachment;

import java.util.List;

/**
 * The attachment service of the common services.
 */
public interface AttachmentInterface {

	public Attachment createAttachment(Attachment att);

	public List<Attachment> findAttachments(long objectType, String objectId);

	public Attachment getAttachmentById(long id);

	public void removeAttachment(Attachment attachment);

	public void commit(String objectId);

	public void rollback(String objectId);
}
