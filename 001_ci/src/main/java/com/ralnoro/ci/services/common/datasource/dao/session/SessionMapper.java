/*
 * Maps SESSION_OBJECTS rows to SessionRecord values for DaoImpl, keyed on the pair of session id
 * and object name.
 */
package com.ralnoro.ci.services.common.datasource.dao.session;

import com.ralnoro.ci.services.common.datasource.dao.Mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Session records in the table SESSION_OBJECTS (session_id, object_name, object_value, created).
 */
public class SessionMapper implements Mapper<SessionRecord>
{
	private static final String[] COLUMNS = { "session_id", "object_name", "object_value", "created" };
	private static final String[] KEY = { "session_id", "object_name" };

	public String getTableName()
	{
		return "SESSION_OBJECTS";
	}

	public String[] getColumnNames()
	{
		// The arrays are cloned so that callers cannot change the shared static ones.
		return COLUMNS.clone();
	}

	public String[] getKeyColumnNames()
	{
		return KEY.clone();
	}

	/** @param id the session id and the object name, separated by the first slash */
	public Object[] getKey(String id)
	{
		// Example: "abc/x/y" gives ["abc", "x/y"]. An id with no slash gives a single element, one
		// fewer than the two key columns.
		return id.split("/", 2);
	}

	public SessionRecord map(ResultSet row) throws SQLException
	{
		return new SessionRecord(row.getString("session_id"), row.getString("object_name"), row.getBytes("object_value"),
				row.getTimestamp("created"));
	}

	public Object[] getValues(SessionRecord record)
	{
		// The Date becomes a java.sql.Timestamp for JDBC, and a null stays null. The order matches
		// COLUMNS.
		return new Object[] { record.getSessionId(), record.getObjectName(), record.getObjectValue(),
				record.getCreated() == null ? null : new java.sql.Timestamp(record.getCreated().getTime()) };
	}
}
