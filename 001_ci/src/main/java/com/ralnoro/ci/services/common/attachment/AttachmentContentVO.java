package com.ralnoro.ci.services.common.attachment;

import java.io.Serializable;

/**
 * The content of an attachment as a client sees it.
 */
public class AttachmentContentVO implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String subID;
	public String type;
	public String path;
	public String fileName;
	public String docType;
	/**
	 * contents is a public byte array; whoever holds this object can change it.
	 */
	public byte[] contents;
}
