/*
 * Defines the generic data-access contract for entity types: loading all or one record by id,
 * creating, updating and deleting records, and running raw SQL queries and updates.
 */
package com.ralnoro.ci.services.common.datasource.dao;

import com.ralnoro.ci.services.common.persistence.entity.Entity;

import java.util.List;
import java.util.Map;

public interface Dao<T extends Entity>
{
	List<T> loadAll() throws Exception;

	T loadById(final String id) throws Exception;

	void create(final T entity) throws Exception;

	void deleteById(String id);

	void update(final T entity) throws Exception;

	List<Map<String, Object>> query(String sql) throws Exception;

	void update(String sql);
}
