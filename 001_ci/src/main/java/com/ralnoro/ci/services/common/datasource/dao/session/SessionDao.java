/*
 * Reads and deletes session records by building SQL strings on top of DaoImpl, filtering on the
 * session_id and object_name columns. Each value is passed through quote before it is placed
 * inside single quotes, and the finished statement is handed to queryForRecords for selects or to
 * update for deletes. The column list and table name come from the mapper. Selects and deletes for
 * the same session and name therefore address the same rows.
 */
package com.ralnoro.ci.services.common.datasource.dao.session;

import com.ralnoro.ci.services.common.datasource.DataSourceFactory;
import com.ralnoro.ci.services.common.datasource.dao.DaoImpl;
import com.ralnoro.ci.services.common.datasource.dao.Mapper;

import java.util.List;

import javax.sql.DataSource;

public class SessionDao extends DaoImpl<SessionRecord>
{
	private static final SessionMapper mapper = new SessionMapper();

	public SessionDao()
	{
		super(DataSourceFactory.getDataSource(), mapper);
	}

	public SessionDao(DataSource ds, Mapper<SessionRecord> entityMapper)
	{
		super(ds, new SessionMapper());
	}

	// Escapes single quotes so a value can be embedded in a quoted SQL literal
	private static String quote(String value)
	{
		// For example, "O'Brien" becomes "O''Brien". A null input returns null, and
		// StringBuilder.append then writes the four letters null, so the clause compares against
		// the literal 'null'.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns the records that match both the session key and the object name, so it finds the
	 * entries that deleteSessionRecordByName would remove.
	 */
	public List<SessionRecord> getSessionRecordsByName(String sessionKey, String name) throws Exception
	{
		String tableName = super.mapper.getTableName();
		String[] colNames = super.mapper.getColumnNames();
		StringBuilder sb = new StringBuilder();
		sb.append("select ").append(delimitedList(colNames, false));
		sb.append(" from ").append(tableName);
		sb.append(" where ").append("session_id").append("='").append(quote(sessionKey)).append("'");
		sb.append(" and ").append("object_name").append("='").append(quote(name)).append("'");
		String sql = sb.toString();

		return super.queryForRecords(sql);

	}

	/**
	 * Deletes only the rows where both columns match. Other objects stored in the same session are
	 * left in place.
	 */
	public void deleteSessionRecordByName(String sessionKey, String name) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		sb.append("delete from ").append(super.mapper.getTableName());

		sb.append(" where ").append("session_id").append("='").append(quote(sessionKey)).append("'");
		sb.append(" and ").append("object_name").append("='").append(quote(name)).append("'");
		String sql = sb.toString();
		super.update(sql);

	}

	/**
	 * Removes every row for the session, whatever its object name.
	 */
	public void deleteSessionRecords(String sessionKey) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		sb.append("delete from ").append(super.mapper.getTableName());
		sb.append(" where ").append("session_id").append("='").append(quote(sessionKey)).append("'");
		String sql = sb.toString();
		super.update(sql);
	}

	public List<SessionRecord> getSessionRecords(String sessionKey) throws Exception
	{
		String tableName = super.mapper.getTableName();
		String[] colNames = super.mapper.getColumnNames();
		StringBuilder sb = new StringBuilder();
		sb.append("select ").append(delimitedList(colNames, false));
		sb.append(" from ").append(tableName);
		sb.append(" where ").append("session_id").append("='").append(quote(sessionKey)).append("'");
		String sql = sb.toString();
		return super.queryForRecords(sql);
	}

	/**
	 * Uses LIKE instead of equals, and quote leaves % and _ untouched. A caller can therefore pass
	 * a pattern such as "report%" to match all object names that start with "report".
	 */
	public List<SessionRecord> getRecordsByObjectName(String objectLike) throws Exception
	{
		String tableName = mapper.getTableName();
		String[] colNames = mapper.getColumnNames();
		StringBuilder sb = new StringBuilder(128);
		sb.append("select ").append(delimitedList(colNames, false)).append(" from ").append(tableName).append(" where ")
				.append("object_name").append(" like '").append(quote(objectLike)).append("'");
		return queryForRecords(sb.toString());
	}
}
