package com.ralnoro.ci.services.common.persistence.repository;

import com.ralnoro.services.information.Filter;

import java.util.List;

/**
 * A metadata query in XMLSELECT form, for example
 * <xmlselect search="TextStore[@Name='BC Lock']"/>, run on every repository.
 */
public class OmrQuery<T> {
	private final String xmlSelect;

	public OmrQuery(String xmlSelect) {
		this.xmlSelect = xmlSelect;
	}

	@SuppressWarnings("unchecked")
	public List<T> findAll() throws Exception {
		Filter filter = new Filter();
		// The XMLSELECT text is passed on unchanged as the explicit search string.
		filter.setExplicitSearchString("omi", xmlSelect);
		// The cast is unchecked; a wrong T only fails when an element is used.
		return (List<T>) OmrUtil.searchAll(filter);
	}

	/** @return the first object found, or null */
	public T findOne() throws Exception {
		List<T> all = findAll();
		return all.isEmpty() ? null : all.get(0);
	}
}
