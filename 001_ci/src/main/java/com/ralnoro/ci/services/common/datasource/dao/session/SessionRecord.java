/*
 * Holds one session object row in final fields: the session id and object name form its key, and
 * the value bytes and creation time make up the rest. SessionMapper builds it and unpacks it.
 */
package com.ralnoro.ci.services.common.datasource.dao.session;

import com.ralnoro.ci.services.common.persistence.entity.Entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A value kept for a user session: its session id, its name and its serialized form.
 */
public class SessionRecord implements Entity, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String sessionId;
	private final String objectName;
	private final byte[] objectValue;
	private final Date created;

	public SessionRecord(String sessionId, String objectName, byte[] objectValue, Date created)
	{
		this.sessionId = sessionId;
		this.objectName = objectName;
		this.objectValue = objectValue;
		this.created = created;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public String getObjectName()
	{
		return objectName;
	}

	public byte[] getObjectValue()
	{
		// Returns the stored array itself rather than a copy, so a caller's changes to it show in
		// this record.
		return objectValue;
	}

	public Date getCreated()
	{
		return created;
	}
}
