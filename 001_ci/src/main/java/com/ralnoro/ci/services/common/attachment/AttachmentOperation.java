package com.ralnoro.ci.services.common.attachment;

import java.io.Serializable;

/**
 * A change to an object's attachments that waits for the object's commit: a create, or a delete.
 */
public class AttachmentOperation implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String objectId;
	public final Long attachmentId;
	public final boolean delete;

	/**
	 * Package-private, so only code in this package, such as OperationsQueue, makes operations.
	 */
	AttachmentOperation(String objectId, Long attachmentId, boolean delete) {
		this.objectId = objectId;
		this.attachmentId = attachmentId;
		this.delete = delete;
	}

	/**
	 * A create is any operation that is not a delete; there is no third kind.
	 */
	public boolean isCreate() {
		return !delete;
	}

	@Override
	public String toString() {
		return (delete ? "delete" : "create") + " attachment " + attachmentId + " of " + objectId;
	}
}
