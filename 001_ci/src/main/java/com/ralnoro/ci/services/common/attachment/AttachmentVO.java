/*
 * A bean with public fields and no accessors or checks. Because id and objectType are primitives,
 * an unset id reads as 0, and contentItem stays null until it is assigned.
 */
package com.ralnoro.ci.services.common.attachment;

import java.io.Serializable;
import java.util.Date;

/**
 * An attachment as a client sees it.
 */
public class AttachmentVO implements Serializable {
	private static final long serialVersionUID = 1L;

	public long id;
	public String name;
	public String description;
	public String objectId;
	public long objectType;
	public String type;
	public String docType;
	public String url;
	public String creator;
	public Date createdOn;
	public AttachmentContentVO contentItem;
}
