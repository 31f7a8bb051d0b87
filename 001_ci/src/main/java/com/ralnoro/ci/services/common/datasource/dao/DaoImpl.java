/*
 * Generic JDBC access to one table, driven by a Mapper that supplies the table name, columns, key
 * columns and row-to-entity conversion. Each call opens its own connection from the DataSource and
 * closes it through try-with-resources, so no connection or transaction spans two calls. Key-based
 * methods build SQL from the mapper's names and bind values as prepared-statement parameters.
 * queryForRecords, query and update(String) run the SQL text they are given as it stands.
 */
package com.ralnoro.ci.services.common.datasource.dao;

import com.ralnoro.ci.services.common.persistence.entity.Entity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Table access through a mapper. A record is found by its key, the values of the mapper's key
 * columns.
 */
public abstract class DaoImpl<T extends Entity> implements Dao<T>
{
	protected final DataSource dataSource;
	protected final Mapper<T> mapper;

	public DaoImpl(DataSource dataSource, Mapper<T> mapper)
	{
		this.dataSource = dataSource;
		this.mapper = mapper;
	}

	/**
	 * @return the names joined by ", ", each in single quotes when quoted is true
	 */
	protected String delimitedList(String[] names, boolean quoted)
	{
		StringBuilder sb = new StringBuilder();
		for (String name : names)
		{
			// The separator depends on whether anything was appended yet, so an empty array gives
			// "". Example: {"a", "b"} with quoted true gives "'a', 'b'".
			sb.append(sb.length() > 0 ? ", " : "").append(quoted ? "'" + name + "'" : name);
		}
		return sb.toString();
	}

	protected List<T> queryForRecords(String sql) throws Exception
	{
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();
				ResultSet rows = statement.executeQuery(sql))
		{
			List<T> records = new ArrayList<T>();
			while (rows.next())
			{
				records.add(mapper.map(rows));
			}
			return records;
		}
	}

	/**
	 * The where text is appended directly after the table name, so it must be empty or start with
	 * a space. The values bind to its ? marks in order, from index 1.
	 */
	private List<T> select(String where, Object... values) throws Exception
	{
		String sql = "select " + delimitedList(mapper.getColumnNames(), false) + " from " + mapper.getTableName() + where;
		try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
			{
				statement.setObject(i + 1, values[i]);
			}
			List<T> records = new ArrayList<T>();
			try (ResultSet rows = statement.executeQuery())
			{
				while (rows.next())
				{
					records.add(mapper.map(rows));
				}
			}
			return records;
		}
	}

	/**
	 * Returns the update count; an SQLException reaches the caller unchanged.
	 */
	private int execute(String sql, Object... values) throws SQLException
	{
		try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
			{
				statement.setObject(i + 1, values[i]);
			}
			return statement.executeUpdate();
		}
	}

	/** @return the condition " where" on each key column */
	private String whereKey()
	{
		StringBuilder where = new StringBuilder();
		// With key columns {session_id, object_name} this builds " where session_id = ? and
		// object_name = ?". With no key columns it builds an empty string, which means no
		// condition.
		for (String column : mapper.getKeyColumnNames())
		{
			where.append(where.length() > 0 ? " and " : " where ").append(column).append(" = ?");
		}
		return where.toString();
	}

	public List<T> loadAll() throws Exception
	{
		return select("");
	}

	/** @return the record with that id, or null */
	public T loadById(String id) throws Exception
	{
		// getKey must return one value per key column, in key column order, to fill the marks from
		// whereKey. Only the first matching row is returned.
		List<T> records = select(whereKey(), mapper.getKey(id));
		return records.isEmpty() ? null : records.get(0);
	}

	public void create(T entity) throws Exception
	{
		String[] columns = mapper.getColumnNames();
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < columns.length; i++)
		{
			// For three columns this gives "?, ?, ?".
			marks.append(i > 0 ? ", ?" : "?");
		}
		// Relies on getValues returning the values in the same order as getColumnNames.
		execute("insert into " + mapper.getTableName() + " (" + delimitedList(columns, false) + ") values (" + marks + ")",
				mapper.getValues(entity));
	}

	public void deleteById(String id)
	{
		try
		{
			execute("delete from " + mapper.getTableName() + whereKey(), mapper.getKey(id));
		}
		catch (SQLException e)
		{
			// Wrapped as unchecked because deleteById declares no checked exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the entity's values over the record with its key.
	 */
	public void update(T entity) throws Exception
	{
		String[] columns = mapper.getColumnNames();
		Object[] values = mapper.getValues(entity);
		// Depends on the key columns coming first in getColumnNames, so the set clause covers only
		// the columns after them.
		int key = mapper.getKeyColumnNames().length;
		StringBuilder set = new StringBuilder();
		for (int i = key; i < columns.length; i++)
		{
			set.append(i > key ? ", " : "").append(columns[i]).append(" = ?");
		}
		// Parameters are reordered to match the SQL: non-key values fill the set marks first, then
		// key values fill the where marks. With SessionMapper's four columns and two keys, values
		// [s, n, v, c] bind as [v, c, s, n].
		List<Object> parameters = new ArrayList<Object>(Arrays.asList(values).subList(key, values.length));
		parameters.addAll(Arrays.asList(values).subList(0, key));
		execute("update " + mapper.getTableName() + " set " + set + whereKey(), parameters.toArray());
	}

	public List<Map<String, Object>> query(String sql) throws Exception
	{
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();
				ResultSet rows = statement.executeQuery(sql))
		{
			ResultSetMetaData columns = rows.getMetaData();
			List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
			while (rows.next())
			{
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= columns.getColumnCount(); i++)
				{
					// Map keys are lower-cased column labels. LinkedHashMap keeps the result's
					// column order, and when a label repeats only its last value stays.
					row.put(columns.getColumnLabel(i).toLowerCase(), rows.getObject(i));
				}
				result.add(row);
			}
			return result;
		}
	}

	public void update(String sql)
	{
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement())
		{
			// The update count is discarded.
			statement.executeUpdate(sql);
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
