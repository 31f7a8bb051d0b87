package com.ralnoro.ci.services.common.datasource.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * How the records of one table map to entities.
 */
public interface Mapper<T>
{
	public String getTableName();

	/** @return the columns, the columns of a record's key first */
	public String[] getColumnNames();

	/** @return the columns of a record's key */
	public String[] getKeyColumnNames();

	/** @return the values of the key of the record that the id names */
	public Object[] getKey(String id);

	/** @return the entity of the current row */
	public T map(ResultSet row) throws SQLException;

	/** @return the entity's values, in the order of the columns */
	public Object[] getValues(T entity);
}
