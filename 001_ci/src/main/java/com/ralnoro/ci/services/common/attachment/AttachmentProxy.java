package com.ralnoro.ci.services.common.attachment;

import com.ralnoro.ci.services.common.error.CIException;

import java.util.List;

/**
 * What a client asks of the attachments of its objects. Changes wait in the session until the
 * object's commit, or are dropped by its rollback.
 */
public interface AttachmentProxy {

	public AttachmentVO createAttachment(AttachmentVO attachment) throws CIException;

	public AttachmentVO getAttachmentById(long id) throws CIException;

	public List<AttachmentVO> findAttachments(long objectTypeId, String objectId) throws CIException;

	public void removeAttachment(AttachmentVO attachment) throws CIException;

	public void removeAttachmentById(Long attachmentId) throws CIException;

	public void copyAttachments(String oldObjectId, long oldObjectType, String newObjectId, long newObjectType, String userId)
			throws CIException;

	/**
	 * Applies the changes waiting in the session under that key; rollback drops them instead.
	 */
	public void commit(String txKey) throws CIException;

	public void rollback(String cacheKey) throws CIException;
}
