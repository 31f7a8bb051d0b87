package com.ralnoro.ci.services.common.attachment;

import com.ralnoro.svcs.attachments.client.Attachment;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

/**
 * The uncommitted attachment changes of a session, in order, with the control record of each
 * changed attachment.
 */
public class OperationsQueue implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String sharedKey;
	private final String userDisplayName;
	private final LinkedList<AttachmentOperation> operations = new LinkedList<AttachmentOperation>();
	/**
	 * Control record ids by attachment id; a later change of the same attachment replaces the
	 * earlier record.
	 */
	private final Map<Long, Long> controlRecords = new HashMap<Long, Long>();

	public OperationsQueue(String sharedKey, String userDisplayName) {
		this.sharedKey = sharedKey;
		this.userDisplayName = userDisplayName;
	}

	/**
	 * Walks the live list, so a remove or set through the iterator changes the queue itself.
	 */
	public ListIterator<AttachmentOperation> iterator() {
		return operations.listIterator();
	}

	public void addCreate(Attachment att, Long controlRecord) {
		add(new AttachmentOperation(att.getObjectId(), att.getId(), false), controlRecord);
	}

	public void addDelete(Attachment att, Long controlRecord) {
		add(new AttachmentOperation(att.getObjectId(), att.getId(), true), controlRecord);
	}

	private void add(AttachmentOperation op, Long controlRecord) {
		operations.add(op);
		// A null control record keeps any record the attachment already had.
		if (controlRecord != null) {
			controlRecords.put(op.attachmentId, controlRecord);
		}
	}

	/** @return the id of the attachment's control record, now forgotten, or null */
	public Long removeControlRecord(long attachmentId) {
		return controlRecords.remove(attachmentId);
	}

	/** @return the pending change of that attachment, or null */
	public AttachmentOperation findOperation(Attachment att) {
		// Scans in order and returns the first match, the oldest pending change of that
		// attachment.
		for (AttachmentOperation op : operations) {
			if (op.attachmentId.longValue() == att.getId() && op.objectId.equals(att.getObjectId())) {
				return op;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "Attachment changes of " + userDisplayName + " (" + sharedKey + "): " + operations;
	}
}
